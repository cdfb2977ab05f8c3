/*
 * Password-change screen: the base class supplies the title bar and container, and this activity
 * adds a ChangePwdFragment on first creation and sets the bar title.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.ChangePwdFragment;

/**
 * 修改密码界面：加载ChangePwdFragment
 */
public class ChangePwdActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skipped when restoring state, because the restored fragment is already in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new ChangePwdFragment()).commit();
		}
		((TextView) this.findViewById(R.id.textViewTitle)).setText("修改密码");
	}
}
