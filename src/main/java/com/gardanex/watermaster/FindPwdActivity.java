/*
 * Password-recovery screen: it hosts a FindPwdFragment and closes itself when a result comes back
 * with RESULT_OK and resultState 1.
 */
package com.gardanex.watermaster;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.FindPwdFragment;

/**
 * 找回密码界面：加载FindPwdFragment
 */
public class FindPwdActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new FindPwdFragment()).commit();
		}
		((TextView) this.findViewById(R.id.textViewTitle)).setText("找回密码");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 重置密码成功后返回登录界面
		if (resultCode == RESULT_OK && data != null && data.getIntExtra("resultState", 0) == 1) {
			// A null intent or a missing resultState, read as 0, keeps this screen open; only the
			// value 1 finishes it and reveals the screen below.
			finish();
		}
	}
}
