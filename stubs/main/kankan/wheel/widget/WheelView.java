// A stand-in for the kankan android-wheel library: a vertical wheel of its adapter's items with the current one
// in the middle row; a finger drag moves the current item row by row and tells the listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {
	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private int visibleItems = 3;
	private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downY;
	private int downItem;
	private boolean scrolling;

	/**
	 * Only this code constructor exists here, so the stub cannot be inflated from a layout, unlike
	 * the library view.
	 */
	public WheelView(Context context) {
		super(context);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		if (old != index) {
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				l.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private float textPx() {
		int sp = adapter != null ? adapter.getTextSize() : 20;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}

	private float itemHeight() {
		return getHeight() > 0 ? (float) getHeight() / visibleItems : textPx() * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) (textPx() * 2 * visibleItems);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		float ih = itemHeight();
		paint.setTextSize(textPx());
		int half = visibleItems / 2;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			float y = (i + half) * ih + ih / 2 - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downItem = currentItem;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			// There is no fling or settle animation here: the item follows the finger in whole
			// rows and stops when it lifts.
			int steps = Math.round((downY - event.getY()) / itemHeight());
			if (steps != 0 && !scrolling) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			int target = Math.max(0, Math.min(adapter.getItemsCount() - 1, downItem + steps));
			// step one item at a time so every item passed is reported
			while (currentItem != target) {
				setCurrentItem(currentItem + (target > currentItem ? 1 : -1));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners) {
					l.onScrollingFinished(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
