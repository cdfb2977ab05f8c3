/*
 * Registration screen: adds a RegistFragment to the base container on first creation and sets the
 * bar title.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.RegistFragment;

/**
 * 注册界面：加载RegistFragment
 */
public class RegistActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Guarded so that a restored instance does not receive a second fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new RegistFragment()).commit();
		}
		((TextView) this.findViewById(R.id.textViewTitle)).setText("注册");
	}
}
