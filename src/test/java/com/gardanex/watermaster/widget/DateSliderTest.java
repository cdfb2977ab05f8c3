/*
 * Inflates each date-slider layout in a bare activity and starts it at 31 January 2024. It then
 * drives the slider with synthetic touches and checks the day or month each change reports.
 * Reports pile up in one list, so a test checks both the latest date and how many changes fired.
 */
package com.gardanex.watermaster.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gardanex.watermaster.R;
import com.gz.dateslider.SliderContainer;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** issue 5 job 4: moving the date slider reports the new day or month to its listener */
@RunWith(RobolectricTestRunner.class)
public class DateSliderTest {

	private final ArrayList<Calendar> reported = new ArrayList<Calendar>();

	private SliderContainer slider(int layout) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(layout);
		SliderContainer slider = (SliderContainer) activity.findViewById(R.id.dateSliderContainer);
		slider.setOnTimeChangeListener(new SliderContainer.OnTimeChangeListener() {
			@Override
			public void onTimeChange(Calendar time) {
				reported.add(time);
			}
		});
		// A 480 px width keeps the swipes, at x between 50 and 400, inside the slider.
		slider.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		slider.layout(0, 0, 480, slider.getMeasuredHeight());
		Calendar start = Calendar.getInstance();
		start.set(2024, Calendar.JANUARY, 31, 10, 0);
		// setTime reports too, so the list holds the start date before any touch.
		slider.setTime(start);
		return slider;
	}

	private void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time, with a move halfway between the two x values.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	private String last() {
		Calendar c = reported.get(reported.size() - 1);
		// Calendar months start at 0, hence the +1.
		return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
	}

	@Test
	public void daySliderReportsTheNextAndPreviousDay() {
		SliderContainer slider = slider(R.layout.fragment_date_detail_v2);
		assertEquals("2024-1-31", last());
		// A 350 px swipe from right to left moves forward a day, crossing into February.
		swipe(slider, 400, 50);
		assertEquals("2024-2-1", last());
		// a tap on the left cell goes back a day
		((ViewGroup) slider).getChildAt(0).performClick();
		assertEquals("2024-1-31", last());
		// The three reports come from setTime, the swipe and the tap.
		assertEquals(3, reported.size());
	}

	@Test
	public void monthSliderReportsThePreviousMonth() {
		SliderContainer slider = slider(R.layout.fragment_tds_record);
		// A swipe from left to right moves back a month, so 31 January becomes 31 December 2023.
		swipe(slider, 50, 400);
		assertEquals("2023-12-31", last());
		// a short touch is no swipe
		swipe(slider, 200, 230);
		// The 30 px move added no report, so the count stays at two.
		assertEquals(2, reported.size());
	}
}
