// A stand-in for the kankan android-wheel library: listener told of each change of a wheel's current item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
