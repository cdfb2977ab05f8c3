/*
 * Pager adapter over a fixed list of already built page views; pages are attached to and detached
 * from the container rather than inflated.
 */
package com.gardanex.watermaster.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 检测水杯界面的两页：检测中、水杯列表
 */
public class DetectPagerAdapter extends PagerAdapter {
	private List<View> views;

	public DetectPagerAdapter(List<View> views, Context context) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity check matches a
		// page to its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removal keeps the view in the list, so it can be added again when the user pages back.
		container.removeView(views.get(position));
	}
}
