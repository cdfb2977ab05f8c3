// A stand-in for the android-spinnerwheel library: a horizontal strip of the adapter's item views with the
// current item in the middle; a finger drag moves the current item one item at a time.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class WheelHorizontalView extends AbstractWheel {
	private static final int VISIBLE_ITEMS = 5;
	private final Paint paint = new Paint();
	private FrameLayout itemParent;
	private float downX;
	private int downItem;

	public WheelHorizontalView(Context context) {
		this(context, null);
	}

	public WheelHorizontalView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelHorizontalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		itemParent = new FrameLayout(context);
	}

	private float itemWidth() {
		return (float) getWidth() / VISIBLE_ITEMS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (viewAdapter == null || getWidth() == 0) {
			return;
		}
		float iw = itemWidth();
		int half = VISIBLE_ITEMS / 2;
		paint.setColor(Color.rgb(0xa7, 0xda, 0x22));
		canvas.drawRect(half * iw, 0, (half + 1) * iw, getHeight(), paint);
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= viewAdapter.getItemsCount()) {
				continue;
			}
			View item = viewAdapter.getItem(index, itemParent);
			item.measure(MeasureSpec.makeMeasureSpec((int) iw, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			item.layout(0, 0, (int) iw, getHeight());
			canvas.save();
			canvas.translate((i + half) * iw, 0);
			item.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewAdapter == null || !isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downItem = currentItem;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// With no fling or snap animation, the current item follows the drag in whole items,
			// whereas the library animates and flings.
			int steps = Math.round((downX - event.getX()) / itemWidth());
			int target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, downItem + steps));
			while (currentItem != target) {
				setCurrentItem(currentItem + (target > currentItem ? 1 : -1));
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
