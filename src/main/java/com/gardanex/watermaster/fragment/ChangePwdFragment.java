/*
 * Lets the user change the password: it checks the new, repeated and old password fields, then
 * sends the MD5 hashes of the old and new passwords through AppConnHelper. The reply returns to
 * the Handler as message 5. On success the handler stores the hashed new password in preferences
 * and in ResHelper, shows a toast and closes the activity. The plain new password is kept in a
 * field between the request and the reply so the handler can hash it again.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.HashMap;

public class ChangePwdFragment extends Fragment {
	private View mFragment;
	private AppConnHelper mConnHelper;
	/**
	 * Plain new password shared between resetPwd and the reply handler, which hashes it again
	 * before storing it.
	 */
	private String newpassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_change_pwd, container,
				false);

		mConnHelper = AppConnHelper.getInstance(getActivity());

		mFragment.findViewById(R.id.buttonOK).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						resetPwd();
					}
				});

		return mFragment;
	}

	private void resetPwd() {
		newpassword = ((EditText) mFragment.findViewById(R.id.password))
				.getText().toString().trim();
		// Checks stop at the first failure with a toast, in this order: new password, repeat,
		// match, old password; trimmed passwords need at least 6 characters, so "abc12" fails with
		// info58.
		if (TextUtils.isEmpty(newpassword)) {
			CommonUtil
					.displayToast(getActivity(), R.string.info15);
			return;
		} else if (newpassword.length() < 6) {
			CommonUtil
					.displayToast(getActivity(), R.string.info58);
			return;
		}
		String repassword = ((EditText) mFragment.findViewById(R.id.repassword)).getText()
				.toString().trim();
		if (TextUtils.isEmpty(repassword)) {
			CommonUtil
					.displayToast(getActivity(), R.string.info84);
			return;
		} else if (repassword.length() < 6) {
			CommonUtil
					.displayToast(getActivity(), R.string.info58);
			return;
		} else if (!newpassword.equals(repassword)) {
			CommonUtil
					.displayToast(getActivity(), R.string.info85);
			return;
		}

		String oldPwd = ((EditText) mFragment.findViewById(R.id.oldpassword)).getText()
				.toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
			CommonUtil.displayToast(getActivity(), R.string.error13);
			return;
		}

		// Only the MD5 hashes of the old and new passwords are sent, and the reply is posted to
		// mUIHandler with id 5.
		mConnHelper.modifyPwd(CommonUtil.getMD5String(oldPwd),
				CommonUtil.getMD5String(newpassword),
				mUIHandler, 5, getActivity(), true, null,
				null);
	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			int msgId = msg.what;
			switch (msgId) {
			case 5:// 修改密码结果
				// checkResult decides from the reply text whether the change succeeded.
				if (JsonHandler.checkResult((String) msg.obj, getActivity())) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The new hash is stored both as the "password" preference and through
					// setPassword, so both hold the changed value.
					map.put("password", CommonUtil.getMD5String(newpassword));
					ResHelper.getInstance(getActivity())
							.setPreference(map);
					ResHelper.getInstance(getActivity())
							.setPassword(CommonUtil.getMD5String(newpassword));
					// The reply can arrive after the fragment has left its activity; in that case
					// the toast and finish are skipped.
					if (getActivity() == null) // 已离开界面
						break;

					CommonUtil.displayToast(
							getActivity(),
							getActivity().getString(R.string.info60));

					getActivity().finish();
				} else {
					// A null or empty reply ends silently, and any other failed reply shows
					// error13.
					if ((String) msg.obj == null
							|| ((String) msg.obj).equals(""))
						return;
					CommonUtil.displayToast(getActivity(),
							R.string.error13);
				}
				break;
			default:
				break;
			}
		}
	};
}
