/*
 * Custom view that draws a filled inner circle, a light grey full ring just outside it, and a
 * coloured arc over that ring showing progress out of 100. The percentage is drawn in black at the
 * centre. Its preferred size is the outer diameter, 2 × (radius + stroke width), and progress is
 * clamped to 0 to 100.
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
 * 圆形任务完成度：实心圆外带一圈进度环，中间显示百分比
 */
public class MyTasksCompletedView extends View {

	private float mRadius;
	private float mStrokeWidth;
	private int mCircleColor;
	private int mRingColor;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private volatile int mProgress = 0;
	private final int mTotalProgress = 100;

	public MyTasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
		mRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 40 * density);
		mStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 8 * density);
		mCircleColor = a.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
		mRingColor = a.getColor(R.styleable.TasksCompletedView_ringColor, Color.rgb(161, 216, 19));
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The defaults of a 40dp radius and an 8dp stroke give 96dp; resolveSize lets an exact or
		// smaller parent spec override that.
		int size = (int) (2 * (mRadius + mStrokeWidth));
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mCircleColor);
		canvas.drawCircle(cx, cy, mRadius, mPaint);
		// The ring's centre line sits half a stroke outside the circle, so the stroke touches the
		// circle without overlapping it.
		float ring = mRadius + mStrokeWidth / 2;
		mOval.set(cx - ring, cy - ring, cx + ring, cy + ring);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(mOval, -90, 360, false, mPaint);
		mPaint.setColor(mRingColor);
		// A progress of 50 sweeps 180 degrees clockwise from the top.
		canvas.drawArc(mOval, -90, 360f * mProgress / mTotalProgress, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		// Text size is half the radius and the baseline is moved down by a sixth of the radius, so
		// the text scales with the view.
		mPaint.setTextSize(mRadius / 2);
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mProgress + "%", cx, cy + mRadius / 6, mPaint);
	}

	/** 可在非 UI 线程调用 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(progress, mTotalProgress));
		postInvalidate();
	}
}
