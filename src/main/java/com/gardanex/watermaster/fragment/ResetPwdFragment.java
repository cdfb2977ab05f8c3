/*
 * Resets the password after checking a new password, its repeat and an SMS code. A tap on the
 * reset button runs resetPwd(), which stops at the first failed check with a toast; otherwise it
 * sends the MD5 of the password and the code with what value 5. mUIHandler handles that reply by
 * returning RESULT_OK to the calling activity and closing it, or by showing an error.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.ResultVO;
import com.gardanex.watermaster.util.CommonUtil;

public class ResetPwdFragment extends Fragment{
	private View mFragment;
	
	/** 与服务器通信的 Connection Helper 类*/
	private AppConnHelper mConnHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_reset_pwd, container, false);
		mConnHelper = AppConnHelper.getInstance(getActivity());
		
		mFragment.findViewById(R.id.buttonReset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				resetPwd();
			}
		});
		return mFragment;
	}
	
	
	private void resetPwd(){
		// Both passwords are trimmed before checking, so surrounding spaces are dropped and do not
		// count toward the six-character minimum.
		String password = ((EditText)mFragment.findViewById(R.id.password)).getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			CommonUtil.displayToast(getActivity(), R.string.info15);
			
		}else if (password.length() < 6) {
			CommonUtil.displayToast(getActivity(), R.string.info58);
			
		}else{
			String repassword = ((EditText)mFragment.findViewById(R.id.repassword)).getText().toString().trim();
			if (TextUtils.isEmpty(repassword)) {
				CommonUtil.displayToast(getActivity(), R.string.info84);
				
			}else if (repassword.length() < 6) {
				CommonUtil.displayToast(getActivity(), R.string.info58);
				
			}else if (!password.equals(repassword)) {
				CommonUtil.displayToast(getActivity(), R.string.info85);
				
			}else{
				String code = ((EditText)mFragment.findViewById(R.id.code)).getText().toString().trim();
				if(TextUtils.isEmpty(code)){
					CommonUtil.displayToast(getActivity(), R.string.info89);
				}else{
					ResHelper resHelper = ResHelper.getInstance(getActivity());
					String local_code=	resHelper.getMsgCode();
					// The typed code must match the one ResHelper holds; on a mismatch a toast
					// shows and no request is made.
					if(!local_code.equals(code)){
						CommonUtil.displayToast(getActivity(), "短信验证码校验失败 ");
					}else{
						// Only the hash of the password goes to the server, together with the
						// typed code.
						mConnHelper.resetPwd(CommonUtil.getMD5String(password), code, mUIHandler, 5, getActivity(), true, null,null);
					}
				}
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				if (getActivity() == null) // 已离开界面
					break;
				String rs = (String) msg.obj;
				// On success the server's message is shown, and resultState 1 is returned with
				// RESULT_OK so the caller can tell that the reset worked.
				if (JsonHandler.checkResult(rs, getActivity())) {
					ResultVO result = JsonHandler.parseResult(rs);
					CommonUtil.displayToast(getActivity(), result.getMsg());
					Intent intent = new Intent();
					intent.putExtra("resultState", 1);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}else{
					// A null or empty reply gets no error30 toast here; only a non-empty rejected
					// reply shows it.
					if(rs!=null && !rs.equals("")){
						CommonUtil.displayToast(getActivity(), R.string.error30);
					}
				}
				break;

			default:
				break;
			}
		}
	};
}
