/*
 * Logs a user in and routes them to the next screen. login trims the id, hashes the password and
 * sends both through AppConnHelper with what code 5, which mUIHandler handles. On success it saves
 * the credentials, starts a user download through SynHelper and records the login time. The sync
 * listener, on finish or failure alike, opens the cup-mode, user-card or main screen and closes
 * the host activity. A reply on code 20 that yields no user clears the stored credentials.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gardanex.watermaster.AppMainActivity;
import com.gardanex.watermaster.BluetoothDetect;
import com.gardanex.watermaster.ChoiceCupModelActivity;
import com.gardanex.watermaster.FindPwdActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.RegistActivity;
import com.gardanex.watermaster.UserCardActivity;
import com.gardanex.watermaster.dialog.CustomProgressDialog;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.DatabaseHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SynHelper;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.Date;
import java.util.HashMap;

/**
 *  登录界面Fragment
 * 
 * 
 */
public class LoginFragment extends Fragment {

	private EditText mUidView, mPwdView;

	private String mUid, mPassword;

	private ResHelper mResHelper = null;

	private AppConnHelper connHelper = null;

	private CustomProgressDialog mDialog;

    private View mFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_login_v2, container, false);
		init();

		return mFragment;
	}

	private void init() {
		connHelper = AppConnHelper.getInstance(getActivity());
		mResHelper = ResHelper.getInstance(getActivity());

		mUid = mResHelper.getUserid();
		mUidView = (EditText) mFragment.findViewById(R.id.uid_v2);
		// A temporary account's id is not put in the field, so the user types a real one.
		if (!mResHelper.isTempUser(mUid))
			mUidView.setText(mUid);

		mPwdView = (EditText) mFragment.findViewById(R.id.password_v2);

		initClick();

	}

	private void initClick() {
		mFragment.findViewById(R.id.layout_login_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
			}
		});
		// Pressing Done on the password keyboard logs in as the button does; returning false lets
		// the keyboard's default handling go on.
		mPwdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
				}
				return false;
			}
		});
		mFragment.findViewById(R.id.sign_in_button_v2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				login();
			}
		});
		
		mFragment.findViewById(R.id.button_reg_v2).setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), RegistActivity.class);
				getActivity().startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
			}
		});
		
		mFragment.findViewById(R.id.button_find_pwd).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FindPwdActivity.class);
				LoginFragment.this.startActivity(intent);
				getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
			}
		});
	}

	private void login() {
		mUid = mUidView.getText().toString().trim();
		// mPassword holds the MD5 hash, and updateConfig later stores this hash.
		mPassword = CommonUtil.getMD5String(mPwdView.getText().toString());

		if (TextUtils.isEmpty(mPassword)) {
			CommonUtil.displayToast(getActivity(), R.string.info15);
		} else if (TextUtils.isEmpty(mUid)) {
			CommonUtil.displayToast(getActivity(), R.string.info14);
		} else {
			mDialog = new CustomProgressDialog(getActivity());
			mDialog.setTitle("登录中...");
			mDialog.setMessage("正在验证用户信息...");
			connHelper.login(mUid, mPassword, mUIHandler, 5, null, true, null,
					null);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				if (getActivity() == null) // 已离开界面
					break;
				if (JsonHandler.checkResult((String) msg.obj, getActivity())) {
					// Reads the temporary user's id before updateConfig overwrites the stored
					// userid with mUid, so the database opened and closed here belongs to the
					// temporary account.
					if (mResHelper.isTempUser()) {
						new DatabaseHelper(getActivity(),
								mResHelper.getUserid()).close();
					}
					updateConfig(true);
					SynHelper syn = SynHelper.getInstance(getActivity());
					// The SynHelper instance is shared, so each callback clears its listener first
					// to stop later syncs from calling back into this fragment. Both callbacks
					// route the same way: a cup mode of -1 goes to cup choice, otherwise unedited
					// user info goes to the user card, else to the main screen.
					syn.setListener(new SynHelper.OnSynFinishListener() {

						@Override
						public void onFinish(SynHelper instance) {
							instance.setListener(null);

							if (mDialog != null)
								mDialog.dismiss();
							if (getActivity() == null) // 已离开界面
								return;
							if (getCupMode() == -1) {
								gotoChoiceCupMode(); // 同步完之后，跳到选择水杯类型
							} else {
								if (!ResHelper.getInstance(getActivity())
										.getUserInfoEdit()) {
									gotoUserCard(); // 跳到个人资料
								} else {
									gotoHome(); // 跳到主页
								}
							}
						}

						@Override
						public void onFailed(SynHelper instance) {
							instance.setListener(null);
							if (mDialog != null)
								mDialog.dismiss();
							if (getActivity() == null) // 已离开界面
								return;
							if (getCupMode() == -1) {
								gotoChoiceCupMode(); // 即使失败也要跳转
							} else {
								if (!ResHelper.getInstance(getActivity())
										.getUserInfoEdit()) {
									gotoUserCard(); // 跳到个人资料
								} else {
									gotoHome(); // 跳到主页
								}
							}

						}
					});

					// The download starts only after the listener is set, so its result reaches
					// the routing above.
					syn.downloadUser();

					HashMap<String, Object> map = new HashMap<String, Object>();
					// Stored as epoch milliseconds at this successful login.
					map.put("LAST_LOGIN_TIME", new Date().getTime());

					mResHelper.setPreference(map);

				} else {
					// A null or empty reply only dismisses the dialog; a non-empty failed reply
					// also shows info16 and moves focus back to the id field.
					if ((String) msg.obj != null
							&& !((String) msg.obj).equals("")) {
						CommonUtil.displayToast(getActivity(),
								R.string.info16);
						mUidView.requestFocus();
					}

					if (mDialog != null)
						mDialog.dismiss();
				}
				break;
			case 20:
				// A code 20 reply that parses to no user clears the saved id, password and login
				// state through updateConfig(false).
				JsonHandler handler = new JsonHandler((String) msg.obj);
				UserVO user = handler.parseUser();
				if (user == null) {
					updateConfig(false);
				}
				break;
			}
		}
	};

	/**
	 * Each goto method finishes the host activity after starting the next one, so Back does not
	 * return to the login screen.
	 */
	private void gotoChoiceCupMode() { // 跳到选择杯子类型界面
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChoiceCupModelActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	private void gotoDetectBt() { // 跳到检测蓝牙界面
		Intent intent = new Intent();
		intent.setClass(getActivity(), BluetoothDetect.class);
		startActivity(intent);
		getActivity().finish();
	}

	private void gotoUserCard() { // 跳到用户信息界面
		Intent intent = new Intent();   
		intent.putExtra("isFirst", true);
		intent.setClass(getActivity(), UserCardActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	private void gotoHome() { // 跳到主页
		Intent intent = new Intent();
		intent.setClass(getActivity(), AppMainActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * With add true, writes mUid and the hashed mPassword both through ResHelper's setters and
	 * into preferences with loginState true; with add false, sets both to empty strings and
	 * loginState to false.
	 */
	private void updateConfig(boolean add) {
		if (add) {
			mResHelper.setPassword(mPassword);
			mResHelper.setUserid(mUid);

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userid", mUid);
			map.put("password", mPassword);

			map.put("loginState", true);
			mResHelper.setPreference(map);

		} else {
			mResHelper.setPassword("");
			mResHelper.setUserid("");

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userid", "");
			map.put("password", "");

			map.put("loginState", false);
			mResHelper.setPreference(map);

		}
	}
	
	/**
	 * Reads the stored cup mode fresh on each call; the sync callbacks compare it with -1.
	 */
	public int getCupMode() {
		return ResHelper.getInstance(getActivity()).getCupMode();
	}

}
