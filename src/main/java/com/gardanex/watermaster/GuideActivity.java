/*
 * Guide screen that records how many times it has been shown and then leads to login when the
 * start button is pressed.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardanex.watermaster.helper.ResHelper;

import java.util.HashMap;

/**
 * 首次使用引导界面 <br>
 * 记录已显示引导的次数（guideTimes），之后进入登录界面
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		HashMap<String, Object> map = new HashMap<String, Object>();
		// The count is the times extra plus one, e.g. times 2 stores guideTimes 3; with no extra
		// it stores 1.
		map.put("guideTimes", getIntent().getIntExtra("times", 0) + 1);
		ResHelper.getInstance(getApplicationContext()).setPreference(map);

		findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, LoginActivity.class));
				// Finishing removes the guide from the back stack, so pressing back on login does
				// not return here.
				finish();
			}
		});
	}
}
