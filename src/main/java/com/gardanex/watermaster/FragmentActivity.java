/*
 * Base for the titled container screens: it sets the shared layout and makes a tap on the title
 * text finish the activity.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 带标题栏的Fragment容器界面基类 <br>
 * 子类将Fragment加入R.id.container，点击标题R.id.textViewTitle返回
 */
public class FragmentActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each subclass shown calls super.onCreate first, so textViewTitle and container exist
		// before it uses them.
		setContentView(R.layout.activity_fragment);
		findViewById(R.id.textViewTitle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
