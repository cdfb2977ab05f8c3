/*
 * Password-reset screen: adds a ResetPwdFragment to the base container on first creation and sets
 * the bar title.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.ResetPwdFragment;

/**
 * 重置密码界面：加载ResetPwdFragment
 */
public class ResetPwdActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarded so that a restored instance does not receive a second fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new ResetPwdFragment()).commit();
		}
		((TextView) this.findViewById(R.id.textViewTitle)).setText("重置密码");
	}
}
