/*
 * Builds a time bar from 6:00 to 24:00 with thumbs at 8:30 and 13:00 and checks their labels and
 * order. It then drags the second thumb by touch and checks its new label and position, and that
 * the dragged thumb is the one reported to the listener.
 */
package com.gardanex.watermaster.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenromex.rangeseekbar.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plan's time bar: thumbs at the plan's times, dragged to new times.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTimeBarTest {

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Each event gets its own time, sits at half the view's height and is recycled once
		// dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void thumbsShowTheirTimesAndDraggingReportsTheNewTime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RangeSeekBar<Double> bar = new RangeSeekBar<Double>(6.0, 24.0, activity);
		// Values are hours as decimals, so 8.5 shows as 08:30.
		bar.addSeekBarItem(8.5);
		bar.addSeekBarItem(13.0);
		final Object[] reported = new Object[1];
		bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, RangeSeekBar<Double>.Thumb thumb) {
				reported[0] = thumb;
			}
		});
		assertEquals("08:30", bar.getThumbs().get(0).text);
		assertEquals("13:00", bar.getThumbs().get(1).text);
		assertTrue(bar.getThumbs().get(0).x < bar.getThumbs().get(1).x);

		activity.setContentView(bar);
		bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// The bar is laid out at 1000 by 100 px, so the thumb positions read below are in real
		// pixels.
		bar.layout(0, 0, 1000, 100);
		RangeSeekBar<Double>.Thumb second = bar.getThumbs().get(1);
		// Positions scale linearly with value, so doubling the gap from the first thumb lands on
		// 8.5 + 2 × 4.5 = 17.5 hours.
		float x18 = bar.getThumbs().get(0).x + (second.x - bar.getThumbs().get(0).x) * 2; // 8:30 + 2 x 4:30
		touch(bar, MotionEvent.ACTION_DOWN, second.x);
		touch(bar, MotionEvent.ACTION_MOVE, x18);
		touch(bar, MotionEvent.ACTION_UP, x18);
		// The listener gets the same Thumb object that was dragged, now labelled 17:30 and within
		// 1 px of the target.
		assertSame(second, reported[0]);
		assertEquals("17:30", second.text);
		assertEquals(x18, second.x, 1f);
	}
}
