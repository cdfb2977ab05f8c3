/*
 * A ViewPager that ignores touch, touch interception and left or right D-pad keys while
 * userEnabled is false; with the flag true it behaves like a plain ViewPager.
 */
package com.gardanex.watermaster.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class UserEnableViewPager extends ViewPager {

	/**
	 * Public and read on every event, so a change takes effect on the next touch or key; it starts
	 * false, so paging is blocked until set.
	 */
	public boolean userEnabled = false;

	public UserEnableViewPager(Context context) {
		super(context);
	}

	public UserEnableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return userEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, a drag over a child never starts paging either.
		return userEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		if (userEnabled) {
			handled = super.dispatchKeyEvent(event);
		} else {
			// 禁用时屏蔽左右方向键翻页
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = false;
				break;
			default:
				// Other keys, such as Tab or D-pad up and down, still pass through while disabled.
				handled = super.dispatchKeyEvent(event);
				break;
			}
		}
		return handled;
	}

}
