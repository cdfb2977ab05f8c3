/*
 * Horizontal spinner wheel that adds nothing to WheelHorizontalView; each constructor passes its
 * arguments straight to the matching super constructor.
 */
package com.gardanex.watermaster.widget;

import android.content.Context;
import android.util.AttributeSet;

import antistatic.spinnerwheel.WheelHorizontalView;

public class MyNumWheelHorizontalView extends WheelHorizontalView {

	public MyNumWheelHorizontalView(Context context) {
		super(context);
	}

	public MyNumWheelHorizontalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The two-argument form is the one layout inflation uses when the view is declared in XML.
	 */
	public MyNumWheelHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
