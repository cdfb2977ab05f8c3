// A stand-in for the android-spinnerwheel library: a wheel holding its adapter's items and the current item,
// telling its change listeners of each new current item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

public abstract class AbstractWheel extends View {
	protected NumericWheelAdapter viewAdapter;
	protected int currentItem = 0;
	private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		viewAdapter = adapter;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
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
}
