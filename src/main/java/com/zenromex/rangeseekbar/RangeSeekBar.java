/*
 * Draws a horizontal line with thumbs whose values are hours between absoluteMin and absoluteMax.
 * Each Thumb keeps its value, its HH:mm label and its x. Because x comes from valueToScreen,
 * updateUI and onSizeChanged recompute it once the width is known. A DOWN takes the nearest thumb
 * within reach. MOVE and UP snap that thumb to 5-minute steps and report it, and UP or CANCEL
 * releases it. Only the pressed thumb's label is drawn.
 */
package com.zenromex.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A time bar from absoluteMin to absoluteMax hours with any number of thumbs. Each thumb carries its screen x
 * and its time as "HH:mm"; dragging a thumb moves it in 5-minute steps and reports it to the listener.
 */
public class RangeSeekBar<T extends Number> extends View {
	private static final int STEP_MINUTES = 5;
	private final double absoluteMin;
	private final double absoluteMax;
	/**
	 * The live list is shared with callers through getThumbs; drawing and hit testing walk it in
	 * list order.
	 */
	private final ArrayList<Thumb> thumbs = new ArrayList<Thumb>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Drawable thumbNormal;
	private final Drawable thumbPressed;
	private final float density;
	private OnRangeSeekBarChangeListener<T> listener;
	/**
	 * The thumb under the finger between DOWN and UP or CANCEL; null otherwise.
	 */
	private Thumb pressedThumb;

	public class Thumb {
		public float x;
		public String text;
		double value;

		Thumb(double value) {
			setValue(value);
		}

		void setValue(double value) {
			this.value = value;
			// For example, 7.5 hours rounds to 450 minutes and shows 07:30.
			int minutes = (int) Math.round(value * 60);
			text = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
			x = valueToScreen(value);
		}
	}

	public interface OnRangeSeekBarChangeListener<T extends Number> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, RangeSeekBar<T>.Thumb thumb);
	}

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin.doubleValue();
		this.absoluteMax = absoluteMax.doubleValue();
		thumbNormal = context.getResources().getDrawable(R.drawable.seek_thumb_normal);
		thumbPressed = context.getResources().getDrawable(R.drawable.seek_thumb_pressed);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void addSeekBarItem(T value) {
		thumbs.add(new Thumb(value.doubleValue()));
		invalidate();
	}

	/** The live list: callers sort it and remove from it, then call updateUI. */
	public ArrayList<Thumb> getThumbs() {
		return thumbs;
	}

	public void updateUI() {
		for (Thumb thumb : thumbs) {
			thumb.x = valueToScreen(thumb.value);
		}
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private float thumbHalfWidth() {
		return 12 * density;
	}

	/** Before the bar has a width, x still grows with the value (per mille of the range). */
	private float valueToScreen(double value) {
		double norm = (value - absoluteMin) / (absoluteMax - absoluteMin);
		if (getWidth() == 0) {
			return (float) (norm * 1000);
		}
		float pad = thumbHalfWidth();
		// With width 424 and density 3, pad is 36, so norm 0.5 lands at 36 + 0.5 * 352 = 212.
		return (float) (pad + norm * (getWidth() - 2 * pad));
	}

	private double screenToValue(float x) {
		float pad = thumbHalfWidth();
		double norm = (x - pad) / (getWidth() - 2 * pad);
		norm = Math.max(0, Math.min(1, norm));
		// Snaps to the nearest 5 minutes: over 0..24 with norm 0.3, 7.2 hours is 432 minutes, or
		// 86.4 steps; that rounds to 86 steps, giving 430 minutes, about 7.1667 hours.
		double minutes = Math.round((absoluteMin + norm * (absoluteMax - absoluteMin)) * 60 / STEP_MINUTES) * STEP_MINUTES;
		return minutes / 60.0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateUI();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) (48 * density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float pad = thumbHalfWidth();
		float lineY = getHeight() * 0.6f;
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(3 * density);
		canvas.drawLine(pad, lineY, getWidth() - pad, lineY, paint);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(10 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		for (Thumb thumb : thumbs) {
			Drawable d = thumb == pressedThumb ? thumbPressed : thumbNormal;
			// Each thumb is a square twice the half width, centred on the line at its x.
			d.setBounds((int) (thumb.x - pad), (int) (lineY - pad), (int) (thumb.x + pad), (int) (lineY + pad));
			d.draw(canvas);
		}
		if (pressedThumb != null) {
			canvas.drawText(pressedThumb.text, pressedThumb.x, lineY - pad - 2 * density, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = null;
			// Only a thumb within two half widths of the touch can be taken; with <=, a later
			// thumb at an equal distance wins, so among overlapping thumbs the last in the list is
			// taken.
			float best = 2 * thumbHalfWidth();
			for (Thumb thumb : thumbs) {
				float d = Math.abs(event.getX() - thumb.x);
				if (d <= best) {
					best = d;
					pressedThumb = thumb;
				}
			}
			if (pressedThumb == null) {
				// Returning false on a miss leaves the gesture to the parent, and this view gets
				// none of its later events.
				return false;
			}
			// Keeps a scrolling parent from taking the drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (pressedThumb != null) {
				// UP also sets the value, so a tap without movement still snaps the thumb and
				// notifies the listener.
				pressedThumb.setValue(screenToValue(event.getX()));
				if (listener != null) {
					listener.onRangeSeekBarValuesChanged(this, pressedThumb);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					pressedThumb = null;
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = null;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
