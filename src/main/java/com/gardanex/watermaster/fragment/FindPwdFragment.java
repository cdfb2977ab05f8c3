/*
 * Sends a password-recovery request for the typed user id and reacts to the server's reply. getPwd
 * checks the field and hands the request to AppConnHelper with what code 5, which is the case
 * mUIHandler handles. When the reply passes JsonHandler.checkResult and carries the result code
 * compared below, the returned data is saved in preferences under send_msg_code and
 * ResetPwdActivity is opened.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.ResetPwdActivity;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.ResultVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.HashMap;

/**
 *  密码找回
 *
 */
public class FindPwdFragment extends Fragment {

	private View mFragment;
	private AppConnHelper mConnHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_find_pwd, container,
				false);

		mConnHelper = AppConnHelper.getInstance(getActivity());
		mFragment.findViewById(R.id.buttonFind).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getPwd();
					}
				});

		return mFragment;
	}

	private void getPwd() {

		String userid = ((EditText) mFragment.findViewById(R.id.uid))
				.getText().toString().trim();

		// An id that is empty after trimming only shows a prompt and sends nothing.
		if (TextUtils.isEmpty(userid)) {
			CommonUtil.displayToast(getActivity(), R.string.info14);
		} else {
			mConnHelper.findPwd(userid, mUIHandler, 5, getActivity(),
					true, null, null);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				// The reply can arrive after the fragment has left its activity; with no activity
				// the toasts and Intent below cannot be made.
				if (getActivity() == null) // 已离开界面
					break;
				String rs = (String) msg.obj;
				if (JsonHandler.checkResult(rs, getActivity())) {
					ResultVO result = JsonHandler.parseResult(rs);
					if (result.getCode().equals("10000")) { // 成功发送
						ResHelper resHelper = ResHelper
								.getInstance(getActivity());
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("send_msg_code", result.getData());
						resHelper.setPreference(map);
						
						CommonUtil.displayToast(getActivity(), "短信验证码发送成功，请注意查收");
						Intent intent = new Intent(getActivity(),
								ResetPwdActivity.class);
						getActivity().startActivityForResult(intent, 0);
						
					} else {

						CommonUtil.displayToast(getActivity(), "短信发送失败");
					}

				} else {
					// A null or empty reply shows no toast here; only a non-empty reply that fails
					// the check shows info17.
					if (rs != null && !rs.equals("")) {
						CommonUtil.displayToast(getActivity(),
								R.string.info17);
					}
				}

				break;
			}
		}
	};

}
