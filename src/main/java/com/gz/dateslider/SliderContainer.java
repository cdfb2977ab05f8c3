/*
 * Keeps one Calendar as the selected date and shows three cells for the previous, current and next
 * day or month. The sliderUnit attribute picks day or month once, at construction. A click on a
 * side cell, or a swipe wider than a sixth of the view, goes through move, which shifts the date
 * by one unit, redraws every cell and hands the listener a copy. Each cell also stores the start
 * and end millis of the period it shows.
 */
package com.gz.dateslider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gz.dateslider.timeview.TimeView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期滑动选择器：显示前一个、当前、后一个日期（或月份），左右滑动或点击两侧切换，
 * 切换后通知 OnTimeChangeListener。粒度由布局属性 sliderUnit（day/month）决定。
 */
public class SliderContainer extends LinearLayout {

	public static interface OnTimeChangeListener {
		public void onTimeChange(Calendar time);
	}

	private static final int UNIT_DAY = 0;

	private final Calendar mTime = Calendar.getInstance();
	private final int mField;
	private final SimpleDateFormat mFormat;
	/**
	 * Index minus one is each cell's offset from mTime: -1, 0, +1.
	 */
	private final TimeCell[] mCells = new TimeCell[3];
	private OnTimeChangeListener mListener;
	private float mDownX;

	public SliderContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderContainer);
		// An absent sliderUnit counts as day; any value other than 0 gives month granularity.
		boolean day = a.getInt(R.styleable.SliderContainer_sliderUnit, UNIT_DAY) == UNIT_DAY;
		a.recycle();
		mField = day ? Calendar.DAY_OF_MONTH : Calendar.MONTH;
		mFormat = new SimpleDateFormat(day ? "yyyy年MM月dd日" : "yyyy年MM月", Locale.CHINA);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < 3; i++) {
			// Final copy so each side cell's listener captures -1 or +1; the middle cell gets no
			// listener.
			final int step = i - 1;
			mCells[i] = new TimeCell(context);
			mCells[i].setTextColor(step == 0 ? Color.BLACK : Color.GRAY);
			mCells[i].setTextSize(step == 0 ? 18 : 14);
			if (step != 0) {
				mCells[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						move(step);
					}
				});
			}
			addView(mCells[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, step == 0 ? 2 : 1));
		}
		showTime();
	}

	public void setOnTimeChangeListener(OnTimeChangeListener l) {
		mListener = l;
	}

	/** 日、月粒度下分钟间隔不起作用 */
	public void setMinuteInterval(int minInterval) {
	}

	public void setTime(Calendar calendar) {
		// Only the instant is copied into mTime, so later edits to the argument don't move the
		// slider.
		mTime.setTimeInMillis(calendar.getTimeInMillis());
		showTime();
		notifyChange();
	}

	private void move(int step) {
		mTime.add(mField, step);
		showTime();
		notifyChange();
	}

	private void notifyChange() {
		if (mListener != null) {
			// A clone is passed so a listener that edits it can't change the slider's state.
			mListener.onTimeChange((Calendar) mTime.clone());
		}
	}

	private void showTime() {
		for (int i = 0; i < 3; i++) {
			Calendar c = (Calendar) mTime.clone();
			// Each period starts at midnight of its day, or of the 1st of its month, and ends one
			// millisecond before the next period; e.g. a 31-day month runs from day 1 at
			// 00:00:00.000 to day 31 at 23:59:59.999.
			c.add(mField, i - 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			if (mField == Calendar.MONTH) {
				c.set(Calendar.DAY_OF_MONTH, 1);
			}
			long start = c.getTimeInMillis();
			c.add(mField, 1);
			mCells[i].setVals(new TimeObject(mFormat.format(start), start, c.getTimeInMillis() - 1));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The start x is recorded here because, once a move is intercepted, onTouchEvent
			// receives only the rest of the gesture, not its DOWN.
			mDownX = ev.getX();
		}
		// Only a horizontal move beyond a sixth of the width is taken over, so taps still reach
		// the side cells' click listeners.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > getWidth() / 6f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			// On a 300-pixel view, a swipe from x=100 to x=20 gives dx=-80, past 50, so the date
			// moves one unit forward.
			if (Math.abs(dx) > getWidth() / 6f) {
				// 向左滑看后一天（月），向右滑看前一天（月）
				move(dx < 0 ? 1 : -1);
			}
			return true;
		}
		return true;
	}

	/** 选择器中的一格 */
	private static class TimeCell extends TextView implements TimeView {
		private long startTime, endTime;
		private boolean outOfBounds;

		TimeCell(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			setPadding(0, 12, 0, 12);
		}

		@Override
		public String getTimeText() {
			return getText().toString();
		}

		@Override
		public long getStartTime() {
			return startTime;
		}

		@Override
		public long getEndTime() {
			return endTime;
		}

		@Override
		public void setVals(TimeObject to) {
			setText(to.text);
			startTime = to.startTime;
			endTime = to.endTime;
		}

		@Override
		public boolean isOutOfBounds() {
			return outOfBounds;
		}

		@Override
		public void setOutOfBounds(boolean bool) {
			outOfBounds = bool;
		}

		@Override
		public void setVals(TimeView t) {
			setText(t.getTimeText());
			startTime = t.getStartTime();
			endTime = t.getEndTime();
		}
	}
}
