/*
 * Lets the user pick a plan kind from array_plan_items in a grid, with a recommended plan and its
 * reason shown above. loadInfo builds the tip, finds which item title matches the stored plan and
 * preselects it; grid taps only move the adapter's selection. OK compares that selection with the
 * stored index and, if they differ, has the AppCommHelper calculator for that index build a new
 * plan, saves it and links the user to it. When isFirst is set, OK then moves on to
 * PlanRcmdActivity instead of closing.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardanex.watermaster.adapter.PlanListAdapter;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.SysApplication;
import com.gardanex.watermaster.model.PlanImageVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;

import java.util.ArrayList;

public class UserPlanActivity extends Activity {

	/**
	 * One entry per item of array_plan_items, in array order.
	 */
	private ArrayList<PlanVO> mList = new ArrayList<PlanVO>();
	private PlanListAdapter mAdapter = null;
	/**
	 * Index of the user's current plan within array_plan_items. It stays -1 (no kind) when no title
	 * matches.
	 */
	private int selected = -1;
	/**
	 * Taken from the "isFirst" extra; it sets the OK label and decides whether OK continues to
	 * PlanRcmdActivity or finishes.
	 */
	private boolean isFirst = false;

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag carries the tapped item's string id; nothing is saved here.
			mAdapter.setSelectedId((String) view.getTag(R.id.tag_id));
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_plan);
		isFirst = this.getIntent().getBooleanExtra("isFirst", false);
		if (isFirst) {
			((TextView) this.findViewById(R.id.textViewOK))
					.setText(getString(R.string.NEXT));
		}
		loadInfo();
		initClick();
	}

	private void initClick() {
		this.findViewById(R.id.textViewOK).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns the adapter's id back into the grid index, for example "2" becomes
						// 2, or "-1" when no title matched and nothing was tapped.
						int nowSelected = Integer.valueOf(mAdapter
								.getSelectedId());
						// Picking the kind already stored skips the recompute, so OK then only
						// navigates.
						if (nowSelected != selected) {
							selected = nowSelected;
							PlanFacade planFacade = new PlanFacade(
									UserPlanActivity.this
											.getApplicationContext());
							UserFacade userFacade = new UserFacade(
									getApplicationContext());
							UserVO user = userFacade.getMyInfo();
							PlanVO plan = null;
							// Each case picks a calculator by grid position.
							switch (nowSelected) {
							case 0:
								plan = AppCommHelper.calcFatPlan(user,
										getApplicationContext());
								break;
							case 1:
								plan = AppCommHelper.calcBeautyPlan(user,
										getApplicationContext());
								break;
							case 2:
								plan = AppCommHelper.calcHalfHealthPlan(user,
										getApplicationContext());
								break;
							case 3:
								plan = AppCommHelper.calcPregnantPlan(user,
										getApplicationContext());
								break;
							case 4:
								plan = AppCommHelper.calcIllPlan(user,
										getApplicationContext());
								break;
							case 5:
								plan = AppCommHelper.calcOtherPlan(user,
										getApplicationContext());
								break;
							}
							// The plan is inserted before the user points to its planid, and
							// lastmodify is stamped with the current time.
							planFacade.insert(plan);
							user.setPlanid(plan.getPlanid());
							user.setLastmodify(System.currentTimeMillis());
							userFacade.saveOrUpdate(user);
						}

						if (isFirst) {
							Intent it = new Intent(UserPlanActivity.this,
									PlanRcmdActivity.class);
							it.putExtra("isFirst", true);
							startActivity(it);
							overridePendingTransition(
									R.anim.activity_right_in,
									R.anim.activity_left_out);
							// Left running and registered with SysApplication instead of being
							// finished.
							SysApplication.getInstance()
									.addActivity(UserPlanActivity.this);
						} else {
							finish();
							overridePendingTransition(
									R.anim.activity_left_in,
									R.anim.activity_right_out);
						}
					}
				});
	}

	private void loadInfo() {
		TextView tvTip = (TextView) findViewById(R.id.textViewTip);
		String tip = getString(R.string.label_userplan_edit_tip2);
		String[] items = getResources().getStringArray(R.array.array_plan_items);
		UserFacade userFacade = new UserFacade(getApplicationContext());
		UserVO user = userFacade.getMyInfo();
		PlanFacade planFacade = new PlanFacade(getApplicationContext());
		// rcmd drives the icon and the tip text; it is computed from the user, not read from the
		// stored plan.
		PlanVO rcmd = AppCommHelper.calcPlan(user, getApplicationContext(),
				true);
		((ImageView) findViewById(R.id.imageViewNow))
				.setImageResource(PlanImageVO.icos[rcmd.getImage()]);
		// The highlight range is taken before replacing, because the title takes the placeholder's
		// place at start; for a tip "Try xxxxx\n…" and title "Calm", start is 4 and end is 8.
		int start = tip.indexOf("xxxxx");
		int end = start + rcmd.getTitle().length();
		// The five-x placeholder is replaced first, since "xxxx" would also match inside "xxxxx";
		// the offsets stay right only if the reason placeholder comes after the title.
		tip = tip.replace("xxxxx", rcmd.getTitle()).replace(
				"xxxx",
				rcmd.getReason() == null ? "" : rcmd.getReason());
		SpannableString msp = new SpannableString(tip);
		msp.setSpan(new ForegroundColorSpan(Color.rgb(0x15, 0x7e, 0xfb)),
				start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Enlarges the text up to the first newline, so the tip must contain a line break.
		msp.setSpan(new RelativeSizeSpan(1.2f), 0, tip.indexOf("\n"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTip.setText(msp);
		tvTip.setMovementMethod(LinkMovementMethod.getInstance());

		PlanVO plan = planFacade.getById(user.getPlanid());
		String planTitle = plan.getTitle();
		
		// No break, so with repeated titles the last match wins; with no match selected stays -1.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(planTitle)) {
				selected = i;
			}
		}
		for (int i = 0; i < items.length; i++) {
			PlanVO item = new PlanVO();
			// The id is the index as a string, which OK parses back to an int.
			item.setPlanid("" + i);
			item.setImage(i);
			item.setTitle(items[i]);
			mList.add(item);
		}

		mAdapter = new PlanListAdapter(this, mList);
		// Passes "-1" when no item title matched the stored plan.
		mAdapter.setSelectedId("" + selected);

		GridView gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(listener);
	}

	/**
	 * The first Back press closes with a slide animation and no plan change is saved.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.activity_left_in,
					R.anim.activity_right_out);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
