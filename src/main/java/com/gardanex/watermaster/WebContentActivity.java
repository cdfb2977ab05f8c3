/*
 * Generic web page screen: it keeps the url extra for WebContentFragment to read through getUrl
 * and shows the title extra in the bar.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.WebContentFragment;

/**
 * 网页内容（关于我们等）：url、title 由调用方传入
 */
public class WebContentActivity extends FragmentActivity {

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the fragment is added, so getUrl already returns it when the fragment asks.
		url = getIntent().getStringExtra("url");
		((TextView) this.findViewById(R.id.textViewTitle)).setText(getIntent().getStringExtra("title"));
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new WebContentFragment()).commit();
		}
	}

	public String getUrl() {
		return url;
	}
}
