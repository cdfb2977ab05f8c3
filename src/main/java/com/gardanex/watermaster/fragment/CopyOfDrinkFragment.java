/*
 * Logs drinks for the current day: on creation it loads today's records whose editstate is not 2,
 * reads the user's plan total and per-drink amount, and shows that amount in a tappable label.
 * Tapping the label opens a wheel picker that changes the amount and icons; the add button stores
 * a new record with the label's amount, and the delete button saves the latest record with
 * editstate 2 and drops it from the list. After each add or delete updateLastDrinkTime recomputes
 * the total from mList, and updateDrinkInfo redraws the progress bar, percentage and markers. The
 * label's text, value followed by unit, is also where the add handler reads the amount from.
 */
package com.gardanex.watermaster.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.WheelPickerDialog;
import com.gardanex.watermaster.dialog.WheelPickerDialog.OnPositiveClickListener;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CopyOfDrinkFragment extends Fragment {

	private View mFragmentView;
	private TextView mDrinkNowView;
	private WheelPickerDialog mDialog;
	private DrinkFacade mFacade;
	/**
	 * matchDrink is the plan's daily total, everyDrink its per-drink amount and nowDrink today's
	 * running sum.
	 */
	private int matchDrink = 0;
	private int nowDrink = 0;
	private int everyDrink = 0;
	private String planid;
	private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	/**
	 * Picker columns, built on the first tap of the amount label and reused afterwards.
	 */
	private ArrayList<String[]> mDataEvery = new ArrayList<String[]>();
	private int[] drinkLevels = new int[]{
			R.drawable.ico_drink_level1,
			R.drawable.ico_drink_level2,
			R.drawable.ico_drink_level3,
			R.drawable.ico_drink_level4,
			R.drawable.ico_drink_level5
	};
	private int[] drinkLevels2 = new int[]{
			R.drawable.ico_drink1,
			R.drawable.ico_drink2,
			R.drawable.ico_drink3,
			R.drawable.ico_drink4,
			R.drawable.ico_drink5
	};

	/**
	 * Suffix appended to every amount and used to cut it back off when parsing; replaced in
	 * onCreateView.
	 */
	private String unit = "ml";
	private int cupMode = 0;

	public CopyOfDrinkFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(R.layout.fragment_drink, null);

		// load current cup mode..
		cupMode = ResHelper.getInstance(getActivity()).getCupMode();
		// A non-zero cup mode shows the cup layout with its background image; zero shows manual
		// mode on a transparent background.
		if(cupMode != 0) {
			mFragmentView.findViewById(R.id.manualMode).setVisibility(View.GONE);
			mFragmentView.findViewById(R.id.cupMode).setVisibility(View.VISIBLE);
			mFragmentView.setBackgroundResource(R.drawable.detect_bk);
		} else {
			mFragmentView.findViewById(R.id.cupMode).setVisibility(View.GONE);
			mFragmentView.findViewById(R.id.manualMode).setVisibility(View.VISIBLE);
			mFragmentView.setBackgroundColor(0x00FFFFFF);
		}

		mDrinkNowView = (TextView) mFragmentView.findViewById(R.id.textViewThisTime);

		unit = ResHelper.getInstance(getActivity()).getUnitDrink();
		mFacade = new DrinkFacade(getActivity());
		SimpleDateFormat formatMatch = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String dateMatch = formatMatch.format(new Date(System.currentTimeMillis()));
		// Same record filter as the day detail screen, fixed to today, oldest first so the last
		// entry is the newest.
		mList = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ?", new String[]{"%" + dateMatch + "%", "2"}, null, "drinktime asc");

		PlanFacade facade = new PlanFacade(getActivity());
		PlanVO plan = facade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
		matchDrink = Integer.valueOf(plan.getTotal());
		everyDrink = Integer.valueOf(plan.getEvery());
		planid = plan.getPlanid();

		mDrinkNowView.setText(String.valueOf(everyDrink) + unit);
		updateIco(everyDrink);
		initEvent();
		mFragmentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateLastDrinkTime();
			}
		}, 100);

		return mFragmentView;
	}

	private void initEvent() {
		mDrinkNowView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(mDataEvery.size() == 0)
					mDataEvery.add(WheelPickerDialog.getStrArray(15,20,1));
				String now = ((TextView)v).getText().toString();
				ArrayList<String> current = new ArrayList<String>();
				// The text before the unit is the current wheel value; split treats unit as a
				// regular expression.
				current.add(now.split(unit)[0]);
				mDialog = showDialog(mDialog,mDataEvery,current,false);
			}
		});
		mFragmentView.findViewById(R.id.layoutDrinkAdd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String drinkNow = mDrinkNowView.getText().toString();
				// The label must contain unit, otherwise indexOf returns -1 and substring throws.
				int now = Integer.valueOf(drinkNow.substring(0, drinkNow.indexOf(unit)));
				long nowMillis = System.currentTimeMillis();
				DrinkVO drinkTime = new DrinkVO();
				// The record id is the current millisecond count as text.
				drinkTime.setDrinkid(String.valueOf(nowMillis));
				drinkTime.setDrinkwater(now);
				drinkTime.setState(0);
				drinkTime.setDrinktime(format.format(new Date(nowMillis)));
				drinkTime.setPlanid(planid);
				// The record joins mList and the display updates before the database insert.
				mList.add(drinkTime);
				updateLastDrinkTime();
				mFacade.insert(drinkTime);
			}
		});
		mFragmentView.findViewById(R.id.layoutDrinkDel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The latest record is saved with editstate 2, which both load queries exclude,
				// and only then removed from the list; an empty list shows a toast instead.
				if(mList.size() > 0){
					DrinkVO item = mList.get(mList.size()-1);
					item.setEditstate(2);
					item.setState(0);
					item.setLastmodify(System.currentTimeMillis());
					DrinkFacade facade = new DrinkFacade(getActivity());
					facade.saveOrUpdate(item);
					mList.remove(mList.size() - 1);
					updateLastDrinkTime();
				}
				else
					CommonUtil.displayToast(v.getContext(), R.string.error26);
			}
		});
	}

	private void updateIco(int drink) {
		// Maps 0–300 onto five icon steps: level = 5*drink/300, so 50 gives 0, 200 gives 3, and
		// 300 or more gives 5 or above, clamped to index 4.
		int level = drinkLevels.length * drink / 300;
		int drinkLevel = drinkLevels[level > drinkLevels.length-1? drinkLevels.length-1 : level];
		int drinkLevel2 = drinkLevels2[level > drinkLevels.length-1? drinkLevels.length-1 : level];
		((ImageView)mFragmentView.findViewById(R.id.imageViewDrinkLevel)).setImageResource(drinkLevel);
		((ImageView)mFragmentView.findViewById(R.id.imageViewIco)).setImageResource(drinkLevel2);
	}

	/**
	 * Same create-or-retry pattern as the date picker dialog; the positive listener is attached
	 * only when a dialog is created, writing the chosen value with unit back to the label and
	 * updating the icons.
	 */
	private WheelPickerDialog showDialog(WheelPickerDialog dialog, ArrayList<String[]> data, ArrayList<String> current, boolean reset) {
		if(reset || dialog == null){
			dialog = new WheelPickerDialog(mFragmentView,data);
			dialog.setOnPositiveListener(new OnPositiveClickListener(){
				@Override
				public void onClick(View v, String[] rs) {
					mDrinkNowView.setText(rs[0] + unit);
					updateIco(Integer.valueOf(rs[0]));
				}
			});
			dialog.setTextSize(22);
		}
		try{
			dialog.show();
			dialog.updateWheel(current);
		}
		catch(Exception e){
			if(!reset){
				dialog = showDialog(dialog, data, current, true);
			}
			else
				e.printStackTrace();
		}
		return dialog;
	}

	private void updateLastDrinkTime() {
		nowDrink = 0;
		// The last-time label comes from the newest record and the total is summed over all
		// records; an empty list shows a placeholder and leaves the total at 0.
		if(mList.size() > 0){
			((TextView)mFragmentView.findViewById(R.id.textViewLastTime)).setText(CommonUtil.getTimeWithoutSec(mList.get(mList.size()-1).getDrinktime()));
			for(DrinkVO item : mList){
				nowDrink +=item.getDrinkwater();
			}
		}
		else{
			((TextView)mFragmentView.findViewById(R.id.textViewLastTime)).setText("--:--");
		}
		updateDrinkInfo();
		((TextView)mFragmentView.findViewById(R.id.textViewNumbers)).setText(String.valueOf(mList.size()));
	}

	private void updateDrinkInfo(){
		// the bar's full scale is 125% of the daily target
		int maxDrink = matchDrink * 5 / 4;
		// Example: total 2000 gives full scale 2500, and 1500 drunk gives progress 60. The plan
		// total must be at least 1, since 0 makes maxDrink 0.
		int progress = nowDrink * 100/maxDrink;
		ProgressBar pBar = (ProgressBar) mFragmentView.findViewById(R.id.progressBarDrink);
		pBar.setProgress(progress);
		String percent = String.valueOf(progress) + "%";
		TextView tvPercent = (TextView) mFragmentView.findViewById(R.id.textViewPercent);
		// Above 60 the percent text is white, otherwise black.
		if(progress > 60)
			tvPercent.setTextColor(Color.WHITE);
		else
			tvPercent.setTextColor(Color.BLACK);
		tvPercent.setText(percent);

		View tvNow = mFragmentView.findViewById(R.id.textViewNow);
		((TextView)mFragmentView.findViewById(R.id.textViewMax)).setText(String.valueOf(maxDrink)+unit);
		((TextView)tvNow).setText(String.valueOf(nowDrink)+unit);
		((TextView)mFragmentView.findViewById(R.id.viewMatchMark)).setText(mFragmentView.getContext().getString(R.string.label_Standard)+"\n"+String.valueOf(matchDrink)+unit);

		// Margins use the bar's measured width, which is 0 before the bar has been measured.
		int leftmargin = pBar.getMeasuredWidth()*progress/100;
		View ivPercent = mFragmentView.findViewById(R.id.imageViewPercent);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivPercent.getLayoutParams();
		// Caps the marker at the bar's full width by scaling with min(progress,100)/progress; e.g.
		// width 400 and progress 130 give 520, scaled by 100/130 to 400. Zero progress keeps 0.
		lp.leftMargin = (int) ((progress > 0 ? (double)(progress > 100? 100 : progress) / progress : 1.0f)*leftmargin);
		ivPercent.setLayoutParams(lp);

		View ivMatchMark = mFragmentView.findViewById(R.id.imageViewMatchMark);
		RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) ivMatchMark.getLayoutParams();
		// 80% of the 125% full scale is exactly 100% of the target, so this mark sits at the plan
		// total.
		lp3.leftMargin = pBar.getMeasuredWidth() * 80/100;
		ivMatchMark.setLayoutParams(lp3);

		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tvNow.getLayoutParams();
		// The amount label stops at 92% of the width, and a zero margin is replaced by a fixed 8.
		lp2.leftMargin = (leftmargin>0? (int) ((progress > 0 ? (double)(progress > 92? 92 : progress) / progress : 1.0f)*leftmargin) : 8);
		tvNow.setLayoutParams(lp2);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sets the connection label's text; it needs the view inflated by onCreateView.
	 */
	public void setBTState(String state) {
		((TextView)mFragmentView.findViewById(R.id.connectBTLabel)).setText(state);
	}
}
