/*
 * Adds click handlers for chosen child views of each row to the standard map-to-view binding.
 * After the parent class builds or rebinds the row, each id in eventIds is looked up. That view is
 * tagged with the row position and given the listener at the same index.
 */
package com.gardanex.watermaster.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 可以为列表项中的指定控件绑定点击监听的 SimpleAdapter
 */
public class TimeListAdapter extends SimpleAdapter {
	private int[] eventIds;
	/**
	 * Read in step with eventIds, so it needs at least as many entries, and each id must exist in
	 * the row layout.
	 */
	private View.OnClickListener[] listeners;

	/**
	 * 默认构造函数。前几个参数含义和SimpleAdapter的标准构造函数一致。
	 * eventIds 为需要绑定的控件Id，listeners 为对应位置的 OnClickListener，
	 * 某个位置传入null 即不设置该控件的动作。
	 */
	public TimeListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, int[] eventIds, View.OnClickListener[] listeners) {
		super(context, data, resource, from, to);
		this.eventIds = eventIds;
		this.listeners = listeners;
	}

	/**
	 * 重载父类的getView方法，在原有界面生成的基础上，为指定控件记录位置并绑定新的监听。
	 * {@link View#setOnClickListener(android.view.View.OnClickListener)}
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		for (int i = 0; i < eventIds.length; ++i) {
			View e = v.findViewById(eventIds[i]);
			// The tag lets one listener, shared by every row, tell which position was clicked.
			e.setTag(position);
			e.setOnClickListener(listeners[i]);
		}
		return v;
	}

}
