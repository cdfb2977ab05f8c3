/*
 * Login screen: adds a LoginFragment to the base container on first creation and sets the bar
 * title.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.LoginFragment;

/**
 * 登录界面：加载LoginFragment
 */
public class LoginActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarded so that a restored instance does not receive a second fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new LoginFragment()).commit();
		}
		((TextView) this.findViewById(R.id.textViewTitle)).setText("登录");
	}
}
