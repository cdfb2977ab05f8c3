/*
 * Custom view that draws a full background ring and, on top of it, a progress arc starting at
 * twelve o'clock. The arc is either stroked or filled as a pie slice, and an optional percentage
 * can be centred inside. Colours, widths, text size, max and style come from XML attributes, with
 * density-scaled defaults. setProgress clamps the value, stores it in a volatile field and
 * requests a redraw, and onDraw reads that field.
 */
package com.gardanex.watermaster.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gz.progressbar.R;

/**
 * 圆形进度条：STROKE 画进度弧线，FILL 画扇形；可显示百分比
 */
public class MyRoundProgressBar extends View {

	public static final int STROKE = 0;
	public static final int FILL = 1;

	private int mRoundColor;
	private int mRoundProgressColor;
	private float mRoundWidth;
	private int mTextColor;
	private float mTextSize;
	private int mMax;
	private boolean mTextIsDisplayable;
	private int mStyle;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private volatile int mProgress = 0;

	public MyRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		mRoundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.rgb(161, 216, 19));
		mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5 * density);
		mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.BLACK);
		mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15 * density);
		mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		mTextIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Half the stroke width is subtracted so the ring stays inside the view: a 100px-wide view
		// with a 10px stroke gives a radius of 45.
		float radius = Math.min(cx, cy) - mRoundWidth / 2;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		mPaint.setColor(mRoundColor);
		canvas.drawCircle(cx, cy, radius, mPaint);
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setColor(mRoundProgressColor);
		// Floating-point maths keeps fractions: a progress of 1 out of 3 sweeps 120 degrees.
		float sweep = 360f * mProgress / mMax;
		if (mStyle == FILL) {
			mPaint.setStyle(Paint.Style.FILL);
			// useCenter set to true closes the arc through the centre, producing a pie slice.
			canvas.drawArc(mOval, -90, sweep, true, mPaint);
		} else {
			canvas.drawArc(mOval, -90, sweep, false, mPaint);
		}
		if (mTextIsDisplayable) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setTextAlign(Paint.Align.CENTER);
			// Integer division truncates, so 1 out of 3 shows 33%. Adding a third of the text size
			// to the baseline roughly centres the digits vertically.
			canvas.drawText((100 * mProgress / mMax) + "%", cx, cy + mTextSize / 3, mPaint);
		}
	}

	/** 可在非 UI 线程调用 */
	public void setProgress(int progress) {
		// Clamped to the range 0 to mMax before the redraw.
		mProgress = Math.max(0, Math.min(progress, mMax));
		postInvalidate();
	}
}
