/*
 * Offers two options, labelled server and local, as a two-row picker with a check mark. Tapping a
 * row moves the mark and sets server. OK passes the inverse of server to SynHelper.updateUser and
 * closes, while Cancel and a Back press close without calling it.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardanex.watermaster.helper.SynHelper;
import com.gardanex.watermaster.model.PlanImageVO;

public class UserCardSelectActivity extends Activity {

	
	/**
	 * Starts false and is never read from stored state, so the local row is checked each time the
	 * screen opens.
	 */
	private boolean server = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_card_select);
		initPopupWindow();
	}

	private void initPopupWindow() {
		((TextView)findViewById(R.id.textViewValue1)).setText(R.string.label_server);
		ImageView iv = (ImageView)findViewById(R.id.imageViewKey1);
		iv.setImageResource(PlanImageVO.icos[0]);
		((TextView)findViewById(R.id.textViewValue2)).setText(R.string.label_localhost);
		iv = (ImageView)findViewById(R.id.imageViewKey2);
		iv.setImageResource(PlanImageVO.icos[1]);
		// Copies the starting value of server onto the two check marks.
		if(server){
			findViewById(R.id.imageViewSelected1).setVisibility(View.VISIBLE);
			findViewById(R.id.imageViewSelected2).setVisibility(View.GONE);
		} else{
			findViewById(R.id.imageViewSelected1).setVisibility(View.GONE);
			findViewById(R.id.imageViewSelected2).setVisibility(View.VISIBLE);
		}
		// Row taps only change the mark and the flag; nothing is saved until OK.
		findViewById(R.id.layout1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.imageViewSelected1).setVisibility(View.VISIBLE);
				findViewById(R.id.imageViewSelected2).setVisibility(View.GONE);
				server = true;
			}
		});
		findViewById(R.id.layout2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.imageViewSelected1).setVisibility(View.GONE);
				findViewById(R.id.imageViewSelected2).setVisibility(View.VISIBLE);
				server = false;
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The argument is true when the local row was chosen.
				SynHelper.getInstance(getApplicationContext()).updateUser(!server);
				finish();
			}
		});
	}
	
	/**
	 * The first Back press closes with a slide animation; repeats from a held key fall through to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
