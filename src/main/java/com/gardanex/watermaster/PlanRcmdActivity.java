/*
 * Lets the user review and adjust a suggested drinking plan, then saves it as a new plan record,
 * points the user profile at it, uploads it and moves on to the main screen. The plan covers a
 * daily total, a number of drinks, and drink times shown as thumbs on a range seek bar. onCreate
 * loads the user's current plan through PlanFacade, and init builds every view from mPlan. init
 * runs again when the plan is recalculated, so it replaces the bar and reinstalls its listeners.
 * The nested PlaceholderFragment edits the same plan as a list of time rows that it keeps sorted
 * and renumbered.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.gardanex.watermaster.adapter.TimeListAdapter;
import com.gardanex.watermaster.dialog.WheelPickerDialog;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.helper.SynHelper;
import com.gardanex.watermaster.helper.SysApplication;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.service.AlarmService;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.widget.MyNumWheelHorizontalView;
import com.zenromex.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Every listener here writes into mPlan, and nothing is persisted until the next-step button
 * inserts mPlan as a fresh record.
 */
public class PlanRcmdActivity extends Activity {

    private TextView mDrinkTotalTextView;
    private TextView mDrinkEveryTextView;
    /**
     * Rebuilt on each init call; thumb values are hours in the range 6.0 to 24.0, and each thumb's
     * text holds the time with a colon between hour and minute.
     */
    private RangeSeekBar<Double> seekBar;
    /**
     * Wheel columns for the total picker; built on first use and then reused by later opens.
     */
    private ArrayList<String[]> mDataAll = new ArrayList<>();
    private ArrayList<String[]> mDataEvery = new ArrayList<>();
    /**
     * Kept so that later opens reuse the same picker; showDialog returns the instance to store
     * back here.
     */
    private WheelPickerDialog dialogAll, dialogEvery;

    private PlanFacade mFacade;
    /**
     * The plan being edited. It is loaded from the user's plan id, replaced when the plan is
     * recalculated and changed by the pickers, and it is inserted under a new id on save.
     */
    private PlanVO mPlan;

    /**
     * Taken from the "ismodify" intent extra. When true, it hides the previous-step button and
     * makes the title close the screen. It is also passed on to UserCardActivity and skips the
     * slide animation in gotoHome.
     */
    private boolean isModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_plan_v3);
        mFacade = new PlanFacade(this);
        // init reads getTimes and getTotal from this object without a null check, so the user's
        // plan id must resolve to a stored plan.
        mPlan = mFacade.getById(new UserFacade(this).getMyInfo().getPlanid());

        this.isModify = this.getIntent().getBooleanExtra("ismodify", false);
        // When editing an existing plan, the title only closes this screen; during first setup, it
        // goes back to editing the user card.
        if (this.isModify) {
            findViewById(R.id.prev_step).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.TextView_next)).setText("保存饮水计划");
            findViewById(R.id.textViewTitle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            findViewById(R.id.textViewTitle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoEditUserCard();
                }
            });
        }
        findViewById(R.id.edit_userinfo_imgview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditUserCard();
            }
        });

        // Recalculates a plan from the user's current profile with AppCommHelper.calcPlan, then
        // reruns init so the bar, the labels and the wheel all show the new plan.
        findViewById(R.id.textView_days).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserFacade uf = new UserFacade(PlanRcmdActivity.this);
                mPlan = AppCommHelper.calcPlan(uf.getMyInfo(), getApplicationContext(), true);
                init();
            }
        });

        this.init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExit = false;
        // Only the first back event closes the screen, with the top-in animation; auto-repeat
        // events from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.activity_top_in, R.anim.activity_bottom_out);
            isExit = true;
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }
        return isExit;
    }

    /**
     * Reuses the given dialog unless recreate is set or none exists yet. If showing or positioning
     * the wheel throws, it calls itself once with recreate set, so there are at most two attempts.
     * The second failure is only printed. Callers must store the returned dialog, because it may
     * be a new instance.
     */
    private WheelPickerDialog showDialog(WheelPickerDialog dialog, ArrayList<String[]> data,
                                         ArrayList<String> current, WheelPickerDialog.OnPositiveClickListener listener, boolean recreate) {
        if (recreate || dialog == null) {
            dialog = new WheelPickerDialog(findViewById(R.id.layout_plan_root), data);
            dialog.setTextSize(22);
        }
        dialog.setOnPositiveListener(listener);
        try {
            dialog.show();
            // Moves the wheels to the current values only after the dialog is shown.
            dialog.updateWheel(current);
        } catch (Exception ex) {
            if (!recreate) {
                dialog = showDialog(dialog, data, current, listener, true);
            } else {
                ex.printStackTrace();
            }
        }
        return dialog;
    }

    /**
     * Both outcomes of the plan upload end here. It starts AlarmService, clears the pending
     * plan-send and monitor-time-send flags in ResHelper, and opens the main screen with the
     * "sendplan" extra before closing this one.
     */
    private void gotoHome() {
        Intent mIntent = new Intent(PlanRcmdActivity.this, AlarmService.class);
        startService(mIntent);

        Intent intent = new Intent(PlanRcmdActivity.this, AppMainActivity.class);
        intent.putExtra("sendplan", true);
        ResHelper.getInstance(getApplicationContext()).clearPlanSend();
        ResHelper.getInstance(getApplicationContext()).clearMonitorTimeSend();
        startActivity(intent);
        if (!isModify)
            overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        finish();
    }

    /**
     * Opens the user card as a first-run step, passes isModify along, and closes this screen, so
     * the user card is what returns to the plan flow.
     */
    private void gotoEditUserCard() {
        Intent intent = new Intent(PlanRcmdActivity.this, UserCardActivity.class);
        intent.putExtra("isFirst", true);
        intent.putExtra("ismodify", isModify);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_top_in, R.anim.activity_bottom_out);
        finish();
    }


    /**
     * Builds every view from mPlan, so it must run after mPlan is set. Calling it again replaces
     * the seek bar and the wheel listener.
     */
    private void init() {

        // Unlike gotoEditUserCard, this route does not pass the ismodify extra.
        findViewById(R.id.prev_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlanRcmdActivity.this, UserCardActivity.class);
                intent.putExtra("isFirst", true);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_top_in, R.anim.activity_bottom_out);
                finish();
            }
        });
        findViewById(R.id.next_step).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Resets the shared send-completion counter before a new upload starts.
                ResHelper.sendDrinkPlanCompleted = 0;
                String times = "";
                // The thumbs are ordered by their x position, so the saved string runs from the
                // earliest time to the latest, whatever order they were added in.
                ArrayList<RangeSeekBar<Double>.Thumb> thumbSorted = seekBar.getThumbs();
                Collections.sort(thumbSorted, new Comparator<RangeSeekBar<Double>.Thumb>() {
                    @Override
                    public int compare(RangeSeekBar<Double>.Thumb thumb, RangeSeekBar<Double>.Thumb t1) {
                        return thumb.x > t1.x ? 1 : (thumb.x < t1.x ? -1 : 0);
                    }
                });
                // For thumbs "7:30" and "9:00", the loop builds ",7:30,9:00" and the leading comma
                // is then cut off, giving "7:30,9:00"; with no thumbs the result stays empty.
                for (RangeSeekBar<Double>.Thumb thumb : thumbSorted) {
                    times += "," + thumb.text;
                }
                if (times.startsWith(",")) times = times.substring(1);
                // The current time in milliseconds becomes the id, so each save adds a new plan
                // record instead of updating the loaded one.
                String planid = String.valueOf(System.currentTimeMillis());
                mPlan.setTitle("其他");
                mPlan.setPlanid(planid);
                mPlan.setState(0);
                mPlan.setTimes(times);

                // The plan is inserted before the user record is pointed at its id.
                mFacade.insert(mPlan);

                UserFacade uf = new UserFacade(PlanRcmdActivity.this);
                UserVO uv = uf.getMyInfo();
                uv.setPlanid(planid);
                uv.setLastmodify(System.currentTimeMillis());
                uf.saveOrUpdate(uv);

                // The listener is set before uploadPlan starts. Both callbacks detach it and go to
                // the main screen, so leaving this screen does not depend on the upload
                // succeeding; a failure only adds a toast.
                SynHelper helper = SynHelper.getInstance(PlanRcmdActivity.this);
                helper.setListener(new SynHelper.OnSynFinishListener() {
                    @Override
                    public void onFinish(SynHelper helper) {
                        helper.setListener(null);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("", true);
                        ResHelper.getInstance(PlanRcmdActivity.this).setPreference(map);
                        gotoHome();
                    }

                    @Override
                    public void onFailed(SynHelper helper) {
                        helper.setListener(null);
                        CommonUtil.displayToast(PlanRcmdActivity.this, "更新饮水计划失败！");
                        gotoHome();
                    }
                });
                helper.uploadPlan();
            }
        });

        mDrinkTotalTextView = (TextView) findViewById(R.id.TextView_total);
        mDrinkTotalTextView.setText(mPlan.getTotal() + "ml");
        findViewById(R.id.layout_total).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wheel column is built once, the first time this picker opens.
                if (mDataAll.size() == 0)
                    mDataAll.add(WheelPickerDialog.getStrArray(71, 50, 10));
                String text = ((TextView) findViewById(R.id.TextView_total)).getText().toString();
                ArrayList<String> current = new ArrayList<String>();
                // The picker starts at the number in front of "ml"; for example, "2000ml" gives
                // "2000".
                current.add(text.split("ml")[0]);
                WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick(View v, String[] results) {
                        ((TextView) findViewById(R.id.TextView_total)).setText(results[0] + "ml");
                        // The per-drink amount uses integer division by the number of thumbs: a
                        // total of 2000 over 7 thumbs gives 285, and the remainder is dropped.
                        int cntDrink = seekBar.getThumbs().size();
                        Integer val = Integer.parseInt(results[0]) / cntDrink;
                        ((TextView) findViewById(R.id.TextView_every)).setText(String.valueOf(val) + "ml");
                        mPlan.setTotal(results[0]);
                        mPlan.setEvery(String.valueOf(val));
                    }
                };
                // The reused dialog gets the new listener each time, so a confirm always writes
                // through the latest closure.
                dialogAll = showDialog(dialogAll, mDataAll, current, listener, false);
            }
        });

        Log.e("PlanRcmdActivity", mPlan.getTimes());
        // Each stored time "H:MM" becomes fractional hours; for example, "7:30" gives 7 + 30/60 =
        // 7.5. Each entry must contain a colon with numbers on both sides.
        String[] times = mPlan.getTimes().split(",");
        seekBar = new RangeSeekBar<Double>(6.0, 24.0, this);
        for (String time : times) {
            String[] subt = time.split(":");
            seekBar.addSeekBarItem(Double.parseDouble(subt[0]) + Double.parseDouble(subt[1]) / 60.0);
        }
        // While a thumb is dragged, the time label shows that thumb's text.
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, RangeSeekBar<Double>.Thumb minValue) {
                ((TextView) findViewById(R.id.textViewShowTime)).setText(minValue.text);
            }
        });
        // The container is cleared first, so a rerun of init swaps in the new bar instead of
        // stacking a second one.
        ViewGroup layout = (ViewGroup) findViewById(R.id.layout_seekbar);
        layout.removeAllViews();
        layout.addView(seekBar);
        int cntDrink = seekBar.getThumbs().size();
        // The per-drink amount is worked out again from the stored total and the loaded thumb
        // count, and written back into mPlan.
        Integer val = Integer.parseInt(mPlan.getTotal()) / cntDrink;

        ((TextView) findViewById(R.id.TextView_every)).setText(String.valueOf(val) + "ml");
        mPlan.setEvery(String.valueOf(val));

        // The wheel offers 5..20 drinks per day; item index = count - 5
        MyNumWheelHorizontalView mNumWheel = (MyNumWheelHorizontalView) findViewById(R.id.num_wheel);
        NumericWheelAdapter adapter = new NumericWheelAdapter(this, 5, 20, "%d");
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        mNumWheel.setViewAdapter(adapter);
        // The wheel starts at the plan's current count; for example, 7 stored times select index
        // 2.
        mNumWheel.setCurrentItem(times.length - 5);

        mNumWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Thumbs are added or removed only when the selected index actually changed.
                if (oldValue != newValue) {
                    int valNew = newValue + 5;
                    int valOld = seekBar.getThumbs().size();
                    // After sorting, the last thumb holds the latest time, which is where new
                    // thumbs start and where removals begin.
                    Collections.sort(seekBar.getThumbs(), new Comparator<RangeSeekBar<Double>.Thumb>() {
                        @Override
                        public int compare(RangeSeekBar<Double>.Thumb thumb, RangeSeekBar<Double>.Thumb t1) {
                            return thumb.x > t1.x ? 1 : (thumb.x < t1.x ? -1 : 0);
                        }
                    });
                    // New thumbs count on from the last thumb's time, or from 6.0 when the bar has
                    // no thumbs.
                    double val = 6.0;
                    if (valOld > 0) {
                        RangeSeekBar<Double>.Thumb thumb = seekBar.getThumbs().get(valOld - 1);
                        String[] subt = thumb.text.split(":");
                        val = Double.parseDouble(subt[0]) + Double.parseDouble(subt[1]) / 60.0;
                    }
                    // For example, going from 7 to 10 drinks with the last thumb at 21:30 (21.5)
                    // adds thumbs at 22.5, 23.5 and 24.0.
                    if (valOld < valNew) {
                        // New thumbs are placed one hour apart after the last one, capped at 24:00
                        for (int i = valOld; i < valNew; i++) {
                            val += 1.0;
                            if (val > 24.0) val = 24.0;
                            seekBar.addSeekBarItem(val);
                        }
                        seekBar.updateUI();
                    } else if (valOld > valNew) {
                        // Removal starts at the end of the sorted list, so the latest times go
                        // first; going from 10 to 8 removes indices 9 and then 8.
                        for (int i = valOld; i > valNew; i--) {
                            seekBar.getThumbs().remove(i - 1);
                        }
                        seekBar.updateUI();
                    }

                    // The per-drink amount follows the new count; for example, 2000 over 8 drinks
                    // gives 250.
                    int every = Integer.parseInt(mPlan.getTotal()) / valNew;
                    ((TextView) findViewById(R.id.TextView_every)).setText(String.valueOf(every) + "ml");
                    mPlan.setEvery(every + "");
                }
            }
        });
    }

    /**
     * Edits the plan as a list: a header shows the total, per-drink amount and count, the rows
     * show the times, and a footer has add and save buttons. data is the adapter's backing list,
     * and every edit goes through resetListData.
     */
    public static class PlaceholderFragment extends Fragment {

        View mHeaderView;
        private View mFooterView;
        private View mFragment;
        private TimeListAdapter mAdapter = null;
        PlanVO mPlan;
        /**
         * The hour and minute wheel columns, with 24 and 60 entries, built when a time picker
         * first opens.
         */
        ArrayList<String[]> mData = new ArrayList<>();
        ArrayList<String[]> mDataAll = new ArrayList<>();
        ArrayList<String[]> mDataEvery = new ArrayList<>();
        /**
         * The backing list for the rows; each map holds a "title" and a "time" string.
         */
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        /**
         * The unit is appended to the amount labels and used again to split them; it is replaced
         * by the stored drink unit in onCreateView.
         */
        String unit = "ml";
        WheelPickerDialog dialog, dialogAll, dialogEvery;
        PlanFacade mFacade;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The order matters: mPlan must be loaded before initList, and initList must inflate
            // the header and footer before initEvent attaches listeners to them.
            mFragment = inflater.inflate(R.layout.fragment_plan_rcmd, container,
                    false);
            mFacade = new PlanFacade(getActivity());
            unit = ResHelper.getInstance(getActivity()).getUnitDrink();
            mPlan = mFacade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
            initList();
            initEvent();
            return mFragment;
        }

        private void initEvent() {
            mHeaderView.findViewById(R.id.textViewDayAll).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mDataAll.size() == 0)
                        mDataAll.add(WheelPickerDialog.getStrArray(47, 50, 14));
                    String text = ((TextView) v).getText().toString();
                    ArrayList<String> current = new ArrayList<String>();
                    // split reads unit as a regular expression; the text in front of it becomes
                    // the starting wheel value.
                    current.add(text.split(unit)[0]);
                    WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {

                        @Override
                        public void onClick(View v, String[] results) {
                            ((TextView) mHeaderView.findViewById(R.id.textViewDayAll)).setText(
                                    results[0] + unit);
                            // Only the total is updated here; the per-drink amount keeps its own
                            // value, unlike in the activity.
                            mPlan.setTotal(results[0]);
                        }
                    };
                    dialogAll = showDialog(dialogAll, mDataAll, current, listener, false);
                }
            });
            mHeaderView.findViewById(R.id.textViewEveryTime).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mDataEvery.size() == 0)
                                mDataEvery.add(WheelPickerDialog.getStrArray(15, 20, 1));
                            String text = ((TextView) v).getText().toString();
                            ArrayList<String> current = new ArrayList<String>();
                            current.add(text.split(unit)[0]);
                            WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {

                                @Override
                                public void onClick(View v, String[] results) {
                                    ((TextView) mHeaderView.findViewById(R.id.textViewEveryTime))
                                            .setText(results[0] + unit);
                                    mPlan.setEvery(results[0]);
                                }
                            };
                            dialogEvery = showDialog(dialogEvery, mDataEvery, current, listener, false);
                        }
                    });
            mFooterView.findViewById(R.id.textViewAdd).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mData.size() == 0) {
                                mData.add(WheelPickerDialog.getStrArray(24));
                                mData.add(WheelPickerDialog.getStrArray(60));
                            }
                            // The picker opens preset to the last listed time, or to 00:00 when none is listed.
                            String text = data.size() == 0 ? "00:00" : data.get(data.size() - 1).get("time").toString();
                            ArrayList<String> current = new ArrayList<String>();
                            // A time "HH:MM" is split into the hour and minute columns, so the
                            // text must contain a colon.
                            current.add(text.split(":")[0]);
                            current.add(text.split(":")[1]);
                            WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {

                                @Override
                                public void onClick(View v, String[] results) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("time", results[0] + ":" + results[1]);
                                    data.add(map);
                                    resetListData();
                                }
                            };
                            dialog = showDialog(dialog, mData, current, listener, false);
                        }
                    });
            mFooterView.findViewById(R.id.textViewOK).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The times are joined in list order, which resetListData keeps sorted
                            // after any edit; before any edit, the order is the one loaded from
                            // the plan.
                            String times = "";
                            for (HashMap<String, Object> map : data) {
                                times += "," + map.get("time");
                            }
                            if (times.startsWith(",")) times = times.substring(1);
                            String planid = String.valueOf(System.currentTimeMillis());

                            // The plan is saved under a new id from the clock and the user is
                            // pointed at it, but unlike the activity, it is not uploaded.
                            mPlan.setPlanid(planid);
                            mPlan.setState(0);
                            mPlan.setTimes(times);

                            mFacade.insert(mPlan);

                            UserFacade uf = new UserFacade(getActivity());
                            UserVO uv = uf.getMyInfo();
                            uv.setPlanid(planid);
                            uv.setLastmodify(System.currentTimeMillis());
                            uf.saveOrUpdate(uv);

                            Intent mIntent = new Intent(getActivity(),
                                    AlarmService.class);
                            getActivity().startService(mIntent);

                            Intent intent = new Intent(getActivity(),
                                    AppMainActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                            // Hands closing the app's screens to SysApplication after the main
                            // screen is started.
                            SysApplication.getInstance().exit(true, getActivity());
                        }
                    });
        }

        /**
         * Rebuilds data from the times alone. Arrays.sort compares the strings character by
         * character, so "07:15", "08:00" and "12:30" come out in time order only when the hours
         * have the same width. Null or empty times are dropped, titles are renumbered from the
         * label_plan_x pattern, and the adapter and count label are refreshed.
         */
        final void resetListData() {
            String[] times = new String[data.size()];
            for (int i = 0; i < data.size(); i++) {
                String time = data.get(i).get("time").toString();
                times[i] = time;
            }
            Arrays.sort(times);
            data.clear();
            for (int i = 0; i < times.length; i++) {
                if (times[i] != null && !times[i].equals("")) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("title", getString(R.string.label_plan_x)
                            .replace("x", CommonUtil.toChinese(i + 1)));
                    map.put("time", times[i]);
                    data.add(map);
                }
            }
            mAdapter.notifyDataSetChanged();
            // The count label keeps the resource text from its first "7" onward and puts the row
            // count in place of every "7".
            String timeString = getString(R.string.label_plan_times);
            timeString = timeString.substring(timeString.indexOf("7"))
                    .replace("7", String.valueOf(data.size()));
            ((TextView) mHeaderView.findViewById(R.id.textViewTimes))
                    .setText(timeString);
        }

        private void initList() {
            // The header and footer are inflated without a parent and attached to the list later
            // in this method.
            mHeaderView = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.listview_header2, null);
            mFooterView = LayoutInflater.from(mFragment.getContext()).inflate(R.layout.listview_footer2, null);
            String reason = "";
            // A missing reason becomes an empty string, so the tip shows only the intro label.
            if (mPlan.getReason() == null) {
                reason = "";
            } else {
                reason = mPlan.getReason();
            }
            ((TextView) mHeaderView.findViewById(R.id.textViewTip)).setText(
                    getString(R.string.label_intro_bydata) + reason);
            ((TextView) mHeaderView.findViewById(R.id.textViewDayAll)).setText(
                    mPlan.getTotal() + unit);
            ((TextView) mHeaderView.findViewById(R.id.textViewEveryTime)).setText(
                    mPlan.getEvery() + unit);
            TextView tvTime = ((TextView) mHeaderView.findViewById(R.id.textViewTimes));
            // The first rows take their titles from the titles array; rows past its length use the
            // label_plan_x pattern with the position in place of "x".
            String[] tArray = getResources().getStringArray(R.array.array_plan_titles);
            String timeList = mPlan.getTimes();
            // Rows are built unless the plan has no times; then the count label from the layout stays.
            if (!timeList.equals("")) {
                String[] times = timeList.split(",");
                for (int i = 0; i < times.length; i++) {
                    // Empty entries are skipped, but i still advances, so titles follow each
                    // time's position in the stored string.
                    if (!times[i].equals("")) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        if (i < tArray.length) {
                            map.put("title", tArray[i]);
                        } else {
                            map.put("title", getString(R.string.label_plan_x).replace("x", CommonUtil.toChinese(i + 1)));
                        }
                        map.put("time", times[i]);
                        data.add(map);
                    }
                }
                String text = getString(R.string.label_plan_times);
                // With exactly 7 times, the full label is kept and the two characters from its
                // first "7" are colored. With any other count, the text is trimmed and the count
                // substituted, as in resetListData.
                if (times.length == 7) {
                    SpannableString msp = new SpannableString(text);
                    msp.setSpan(new ForegroundColorSpan(
                                    Color.rgb(0x37, 0xA5, 0xF2)), text.indexOf("7"), text.indexOf("7") + 2,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvTime.setText(msp);
                    tvTime.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    text = text.substring(text.indexOf("7")).replace("7",
                            String.valueOf(times.length));
                    tvTime.setText(text);
                }
            }
            ListView listView = (ListView) mFragment.findViewById(R.id.listView);
            listView.addHeaderView(mHeaderView);
            listView.addFooterView(mFooterView);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The delete button's tag is read as the row's index into data; the row is
                    // removed there before the list is re-sorted.
                    int pos = (Integer) v.getTag();
                    data.remove(pos);
                    resetListData();
                }
            };
            mAdapter = new TimeListAdapter(getActivity(),
                    data, R.layout.item_plan_rcmd_list, new String[]{
                    "title", "time"}, new int[]{R.id.textViewTitle,
                    R.id.textViewTime}, new int[]{R.id.imageViewDel},
                    new View.OnClickListener[]{listener});
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                    // The list's header-wrapping adapter reports an id of -1 for header and footer
                    // rows, so only time rows open the picker.
                    if (id >= 0) {
                        if (mData.size() == 0) {
                            mData.add(WheelPickerDialog.getStrArray(24));
                            mData.add(WheelPickerDialog.getStrArray(60));
                        }
                        // The list header occupies position 0
                        final int pos = position - 1;
                        String text = ((TextView) view.findViewById(R.id.textViewTime)).getText().toString();
                        ArrayList<String> current = new ArrayList<String>();
                        current.add(text.split(":")[0]);
                        current.add(text.split(":")[1]);
                        WheelPickerDialog.OnPositiveClickListener listener = new WheelPickerDialog.OnPositiveClickListener() {

                            @Override
                            public void onClick(View v, String[] results) {
                                // The row is edited in place by its index in data, then re-sorted,
                                // so it may move to a new position.
                                HashMap<String, Object> map = data.get(pos);
                                map.put("time", results[0] + ":" + results[1]);
                                resetListData();
                            }
                        };
                        dialog = showDialog(dialog, mData, current, listener, false);
                    }
                }
            });
        }

        /**
         * Works the same way as the activity's showDialog: at most one retry with a fresh dialog.
         * Here the picker is anchored to the fragment's root view.
         */
        final WheelPickerDialog showDialog(WheelPickerDialog dialog, ArrayList<String[]> data,
                                           ArrayList<String> current, WheelPickerDialog.OnPositiveClickListener listener, boolean create) {
            if (create || dialog == null) {
                dialog = new WheelPickerDialog(mFragment, data);
                dialog.setTextSize(22);
            }
            dialog.setOnPositiveListener(listener);
            try {
                dialog.show();
                dialog.updateWheel(current);
            } catch (Exception ex) {
                if (!create) {
                    dialog = showDialog(dialog, data, current, listener, true);
                } else {
                    ex.printStackTrace();
                }
            }
            return dialog;
        }
    }
}
