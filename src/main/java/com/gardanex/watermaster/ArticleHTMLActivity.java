/*
 * Article page that copies the url, id and title extras from its intent, shows the title in the
 * bar, and hosts a WebArticleFragment, which can read url and id back through the two getters.
 */
package com.gardanex.watermaster;

import android.os.Bundle;
import android.widget.TextView;

import com.gardanex.watermaster.fragment.WebArticleFragment;

/**
 * 文章页（含评论）：url、id、title 由文章列表传入
 */
public class ArticleHTMLActivity extends FragmentActivity {

	private String url;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("url");
		id = getIntent().getStringExtra("id");
		((TextView) this.findViewById(R.id.textViewTitle)).setText(getIntent().getStringExtra("title"));
		// Added only on a fresh start; after recreation the framework restores the fragment, so
		// adding again would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.container, new WebArticleFragment()).commit();
		}
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}
}
