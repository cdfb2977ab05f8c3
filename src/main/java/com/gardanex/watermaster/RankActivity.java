/*
 * Hosts a RankFragment in the container on first creation and keeps the "month" extra from the
 * launching intent, which getDateMatch returns to callers.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.RankFragment;

public class RankActivity extends FragmentActivity {

	private String dateMatch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateMatch = getIntent().getStringExtra("month");

		// Skipped on restore, when the fragment manager brings back the earlier fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new RankFragment()).commit();
			
		}
		((TextView)this.findViewById(R.id.textViewTitle)).setText(R.string.label_rank_detail);
	}

	public String getDateMatch() {
		return dateMatch;
	}
	
	
}
