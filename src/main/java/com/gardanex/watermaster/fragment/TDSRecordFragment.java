/*
 * Shows one month of drink records that carry a TDS reading, with the month chosen on a date
 * slider. Each time change stores showTimeMillis and calls updateTimeShow, which queries
 * DrinkFacade for that month, filtered by the device type from ResHelper. It then refills the list
 * bound to DrinkListAdapter. The first load is posted 100 ms after the view is created and uses
 * the current time.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.adapter.DrinkListAdapter;
import com.gardanex.watermaster.dialog.WheelDatePickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gz.dateslider.SliderContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TDSRecordFragment extends Fragment {
    private View mFragment;
    protected WheelDatePickerDialog dialog;
    /**
     * Selected time in milliseconds; only its year and month affect the query.
     */
    private long showTimeMillis = 0;

    private Calendar cal = Calendar.getInstance(Locale.CHINA);
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private DrinkFacade mFacade;
    private DrinkListAdapter mAdapter = null;
    /**
     * Total from the user's plan, parsed in onCreateView.
     */
    private int matchDrink = 0;
    private PlanVO plan;
    // ----图表属性----
    private GraphicalView mChartView;
    private LinearLayout mLayout;
    private XYMultipleSeriesDataset mDataset = null;
    private XYMultipleSeriesRenderer mRenderer = null;
    private RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    private float mCsd = 2;

    /**
     * The list handed to the adapter in initList; updateTimeShow refills it in place and then
     * calls notifyDataSetChanged.
     */
    ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();

    private SliderContainer mContainer;

    private boolean mActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root are not applied;
        // the lint warning is suppressed above.
        mFragment = inflater.inflate(R.layout.fragment_tds_record, null);
        mFacade = new DrinkFacade(getActivity());
        // initList must run before any call to updateTimeShow, which dereferences mAdapter.
        initList();
        // The initial load is deferred by 100 ms and uses the current clock time rather than the
        // slider's value.
        mFragment.postDelayed(new Runnable() {

            @Override
            public void run() {
                showTimeMillis = System.currentTimeMillis();
                updateTimeShow();
            }

        }, 100);
        initDateSelect();
        PlanFacade facade = new PlanFacade(getActivity());
        // Looks up the plan by the current user's plan id; a total that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        plan = facade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
        matchDrink = Integer.valueOf(plan.getTotal());
        return mFragment;
    }

    private void initDateSelect() {
        mContainer = (SliderContainer) mFragment.findViewById(R.id.dateSliderContainer);
        // Every slider change replaces showTimeMillis and reloads the month's records.
        mContainer.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {

            @Override
            public void onTimeChange(Calendar time) {
                showTimeMillis = time.getTimeInMillis();
                updateTimeShow();

            }

        });
        mContainer.setMinuteInterval(1);
        mContainer.setTime(Calendar.getInstance());
    }

    private void updateTimeShow() {
        Date date = new Date(showTimeMillis);
        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        ArrayList<DrinkVO> list;
        // The LIKE pattern %yyyy-MM% matches any drinktime text containing that year-month, so the
        // whole month is loaded, ordered oldest first.
        String dateMatch = tmpFormat.format(date);
        mList.clear();
        // "hat" loads rows with cup 3 and "cup" loads rows with cup 4. Both branches exclude
        // editstate "2" and zero TDS. Any other device type leaves the list empty after the clear.
        if (ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) {
            list = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and tds <> 0.0 and cup = 3",
                    new String[] { "%" + dateMatch + "%", "2" }, null, "drinktime asc");
            mList.addAll(list);
        } else if (ResHelper.getInstance(getActivity()).getDeviceType().equals("cup")) {
            list = mFacade.getAllByCondition(null,
                    "drinktime like ? and editstate <> ? and tds <> 0.0 and cup = 4 and tds <> 0",
                    new String[] { "%" + dateMatch + "%", "2" }, null, "drinktime asc");
            mList.addAll(list);
        }
        // Called in every branch, so the view also reflects a list that was cleared and not
        // refilled.
        mAdapter.notifyDataSetChanged();
    }

    private void initList() {
        mAdapter = new DrinkListAdapter(mFragment.getContext(), mList);
        ListView listView = (ListView) mFragment.findViewById(R.id.listViewItem);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
