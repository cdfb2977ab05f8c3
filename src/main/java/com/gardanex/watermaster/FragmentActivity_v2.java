/*
 * Minimal activity whose only behaviour is to inflate the activity_fragment_v2 layout.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity_v2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_v2);
	}
}
