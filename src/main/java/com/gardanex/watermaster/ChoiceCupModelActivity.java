/*
 * Lets the user pick between the smart cup and manual mode. Every time the screen resumes it
 * stores cup_mode -1. The smart-cup image opens Bluetooth detection; the manual image stores 0 and
 * opens the user card as a first visit.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardanex.watermaster.helper.ResHelper;

import java.util.HashMap;

public class ChoiceCupModelActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_choice_cupmode_v2);
	    init();
	}
	
	private void init(){
		findViewById(R.id.imageView_aicup).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				gotoBluetooth();
			}});
		findViewById(R.id.imageView_manual).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Mode 0 is saved before navigating, so the user card screen already sees the
				// manual choice.
				saveCupMode(0);
				gotoUserCard();
			}});
	}
	
	/**
	 * 保存手杯类型模式
	 * @param cupmode
	 */
	private void saveCupMode(int cupmode){
		HashMap<String, Object> map = new HashMap<String, Object>();
		ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
		map.put("cup_mode", cupmode);
		resHelper.setPreference(map);
	}
	
	private void gotoBluetooth(){
		Intent intent=new Intent();
		intent.setClass(this, BluetoothDetect.class);
		startActivity(intent);
	}
	
	private void gotoUserCard(){
		Intent intent=new Intent();
		intent.putExtra("isFirst", true);
		intent.setClass(this, UserCardActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		// Because the reset runs on every resume, coming back here clears an earlier choice until
		// the user taps again.
		saveCupMode(-1);
		super.onResume();
	}
	@Override
	protected void onPause() {
	    super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
