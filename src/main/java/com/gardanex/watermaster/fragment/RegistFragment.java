/*
 * Registers a new account from a user id, a password and an SMS code, then moves the local data
 * over to that account. A tap on the get-code button asks the server for an SMS code, and a tap on
 * register checks the inputs locally before calling AppConnHelper.regist. Both replies come back
 * through mUIHandler, told apart by the what values 20002 and 5. After a successful registration,
 * updateDb() copies the existing users, plans and drinks under the new user id, and the screen
 * then moves on to cup model selection.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gardanex.watermaster.BluetoothDetect;
import com.gardanex.watermaster.ChoiceCupModelActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.DatabaseHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.ResultVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class RegistFragment extends Fragment {
	private View mFragment;
	/**
	 * Trimmed user id taken in regist(); updateDb() and update() later use it as the new user id.
	 */
	private String mUid;
	/**
	 * Password hashed with CommonUtil.getMD5String; update() stores this hash, never the typed
	 * text.
	 */
	private String mPassword;
	private EditText mMsgcodeView;
	private EditText mUidView;
	private EditText mPwdView;

	private ResHelper mResHelper = null;
	private AppConnHelper mConnHelper = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_regist_v2, container, false);
		init();
		return mFragment;
	}
	
	private void init(){
		mConnHelper = AppConnHelper.getInstance(getActivity());
		mResHelper = ResHelper.getInstance(getActivity());
		mUidView = (EditText) mFragment.findViewById(R.id.reg_uid_v2);
		mPwdView = (EditText) mFragment.findViewById(R.id.reg_password_v2);
		mMsgcodeView = (EditText) mFragment.findViewById(R.id.reg_msgcode);
		initClick();
	}
	
	private void initClick(){
		// Tapping anywhere on the root layout hides the soft keyboard.
		mFragment.findViewById(R.id.layout_regist_root).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		
		mFragment.findViewById(R.id.reg_in_button_v2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				regist();
			}
		});
		
		mFragment.findViewById(R.id.textview_back_login).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mFragment.findViewById(R.id.button_getmsg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local variable hides the field, so asking for a code leaves mUid unchanged
				// until regist() runs.
				String mUid = mUidView.getText().toString().trim();
				if(TextUtils.isEmpty(mUid)){
					CommonUtil.displayToast(getActivity(), R.string.info14);
					mUidView.requestFocus();
				}else{
					// The what value 20002 sends the server reply to the SMS branch of mUIHandler.
					mConnHelper.sendmsgcode(mUid, mUIHandler, 20002, getActivity(), true, null,null);
				}
			}
		});
	}
	
	public void finish() {
		getActivity().finish();
	}
	
	/**
	 * 注册新用户
	 */
	private void regist(){
		mUid = mUidView.getText().toString().trim();
		if (TextUtils.isEmpty(mUid)) {
			CommonUtil.displayToast(getActivity(), R.string.info14);
		}else {
			String sPasswd = mPwdView.getText().toString();
			// The length is checked on the untrimmed text, so leading or trailing spaces count
			// toward the six-character minimum.
			if (TextUtils.isEmpty(sPasswd) || sPasswd.length() < 6) {
				CommonUtil.displayToast(getActivity(), R.string.info58);
			}else {
				mPassword = CommonUtil.getMD5String(mPwdView.getText().toString());
				String msgcode = mMsgcodeView.getText().toString().trim();
				if (TextUtils.isEmpty(mPassword)) {
					CommonUtil.displayToast(getActivity(), R.string.info15);
				}else if(TextUtils.isEmpty(msgcode)){
					CommonUtil.displayToast(getActivity(), R.string.info_msg_code_null);
				}else{
					// The typed code is compared with the one ResHelper holds; on a mismatch a
					// failure toast shows and no registration request is sent.
					String code = ResHelper.getInstance(getActivity()).getMsgCode();
					if(!code.equals(msgcode)){
						CommonUtil.displayToast(getActivity(), "短信验证失败");
						return;
					}
					// The what value 5 sends the reply to the registration branch of mUIHandler,
					// which runs updateDb() only when JsonHandler.checkResult accepts it.
					mConnHelper.regist(mUid, mPassword, mUIHandler,
							5, getActivity(), true, null,null);
				}
			}
		}
	}
	
	/**
	 * 跳转到选择水杯型号页面
	 */
	private void gotoChoiceCupMode(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChoiceCupModelActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * 跳转藏到检测水杯页面
	 */
	private void gotoDetectBt(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), BluetoothDetect.class);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * 更新本地账号信息，并将用户、计划和饮水数据保存到新账号的数据库
	 */
	private void updateDb() {
		// Keeps the user id stored before update() replaces it, so the loop below can find the old
		// account's user row.
		String userid = mResHelper.getUserid();
		// All three lists are read before update() switches the stored account, so they hold the
		// previous account's data.
		ArrayList<UserVO> users = new UserFacade(getActivity()).getAll();
        ArrayList<PlanVO> plans = new PlanFacade(getActivity()).getAll();
        ArrayList<DrinkVO> drinks = new DrinkFacade(getActivity()).getAll();
		update();
		// A DatabaseHelper is built for the user id that update() just stored and then closed at
		// once; the facades below are created only after this.
		new DatabaseHelper(getActivity(),mResHelper.getUserid()).close();
		
		UserFacade userFacade = new UserFacade(getActivity());
        PlanFacade planFacade = new PlanFacade(getActivity());
        DrinkFacade drinkFacade = new DrinkFacade(getActivity());
        
        for (UserVO user : users) {
            // Only the row of the previous account is renamed: it gets the new id, takes the id as
            // its username when the username is empty, and gets a fresh modify time.
            if (user.getUserid().equals(userid)) {
                if(user.getUsername()==null || user.getUsername().equals("")){
                    user.setUsername(mUid);
                }
                user.setUserid(mUid);
                user.setLastmodify(System.currentTimeMillis());
                
                // 将更新后的用户信息上传到服务器
                try {
                	JsonObject jo = CommonUtil.bean2JsonObject(user);
                	// No case in mUIHandler handles what 20, so the upload reply is ignored; if
                	// the bean conversion throws, the error is only printed and the user is still
                	// saved.
                	mConnHelper.uploaduser(jo.toString(), mUIHandler, 20, null, false, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            // Every user is saved, whether or not it matched the previous account.
            userFacade.saveOrUpdate(user);
        }
        
        for (PlanVO plan : plans) {
             planFacade.saveOrUpdate(plan);
        }

        for (DrinkVO drink : drinks) {
             drinkFacade.saveOrUpdate(drink);
        }
	}
	
	private void update(){
		// Marks the new account as logged in within the preferences, and also sets the password
		// and user id through ResHelper's own setters.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userid", mUid);
		map.put("password", mPassword);
		map.put("loginState", true);
		mResHelper.setPreference(map);
		mResHelper.setPassword(mPassword);
		mResHelper.setUserid(mUid);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rs = (String) msg.obj;
			switch (msg.what) {
				case 5:
					if (getActivity() == null) // 已离开界面
						break;
					if (JsonHandler.checkResult(rs, getActivity())) {
						// The data is moved before the screen changes, because gotoChoiceCupMode()
						// finishes the host activity.
						updateDb();
						gotoChoiceCupMode();
					}
					break;
				case 20002:
					ResultVO result = JsonHandler.parseResult(rs);
					// For the code "10000", the reply's data is saved under send_msg_code and a
					// sent-successfully toast shows; any other code shows the server's message.
					if(result.getCode().equals("10000")){
						ResHelper resHelper = ResHelper.getInstance(getActivity());
						HashMap<String, Object> map = new HashMap<>();
						map.put("send_msg_code",result.getData());
						resHelper.setPreference(map);
						CommonUtil.displayToast(getActivity(), "短信验证码发送成功，请注意查收");
					}else{
						CommonUtil.displayToast(getActivity(), result.getMsg());
					}
					break;
			}
		}
	};
}
