/*
 * Shows a TDSRecordFragment in the container, added only on first creation, and sets the title bar
 * text.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.TDSRecordFragment;

public class TDSRecordActivity extends FragmentActivity {

	/**
	 * Set only on first creation; after a restore it stays null while the fragment manager re-adds
	 * the earlier fragment.
	 */
	private TDSRecordFragment tdsFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		if (savedInstanceState == null) {
			tdsFragment = new TDSRecordFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.container, tdsFragment).commit();
		}
		((TextView) this.findViewById(R.id.textViewTitle)).setText("返回");
	}

	
}
