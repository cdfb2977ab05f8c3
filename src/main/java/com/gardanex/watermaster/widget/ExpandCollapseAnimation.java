/*
 * Slides a view open or shut by animating its bottom margin between minus its height and zero; the
 * target's layout params must be LinearLayout.LayoutParams. The constructor measures the view if
 * it has no height yet and sets the starting margin. applyTransformation then moves the margin on
 * each frame and snaps it to its final value at the end.
 */
package com.gardanex.watermaster.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 展开/收起动画：改变目标视图的下边距，type 0 展开，1 收起（结束后 GONE）
 */
public class ExpandCollapseAnimation extends Animation {

	private final View mTarget;
	private final int mType;
	private final LinearLayout.LayoutParams mParams;
	private final int mHeight;

	public ExpandCollapseAnimation(View target, int duration, int type) {
		mTarget = target;
		mType = type;
		setDuration(duration);
		// A view with no measured height, such as one still GONE, is measured against its parent's
		// width so its natural height is known; this requires a parent.
		if (target.getMeasuredHeight() == 0) {
			View parent = (View) target.getParent();
			target.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		mParams = (LinearLayout.LayoutParams) target.getLayoutParams();
		// A fixed positive layout height takes precedence over the measured height.
		mHeight = mParams.height > 0 ? mParams.height : target.getMeasuredHeight();
		if (mType == 0) {
			mParams.bottomMargin = -mHeight;
			target.setVisibility(View.VISIBLE);
		} else {
			mParams.bottomMargin = 0;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			// With a height of 100 at t = 0.25, expanding gives a margin of -75 and collapsing
			// gives -25.
			mParams.bottomMargin = mType == 0 ? -mHeight + (int) (mHeight * interpolatedTime)
					: -(int) (mHeight * interpolatedTime);
			mTarget.requestLayout();
		} else {
			mParams.bottomMargin = mType == 0 ? 0 : -mHeight;
			if (mType == 1) {
				mTarget.setVisibility(View.GONE);
			}
			mTarget.requestLayout();
		}
	}
}
