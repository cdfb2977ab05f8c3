/*
 * Supplies list rows for device entries, each showing a display name, an address and a 1-based row
 * number. getView reads the entry at the given position from the list passed to the constructor.
 * It reuses rows through a holder kept as the view's tag.
 */
package com.gardanex.watermaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.BTDeviceInfo;

import java.util.ArrayList;

public final class BAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Kept by reference, not copied, so entries the caller adds or removes show up when the list
	 * next rebinds its rows.
	 */
	ArrayList<BTDeviceInfo> arraySource;

	public BAdapter(Context context, ArrayList<BTDeviceInfo> arraySource) {
		mInflater = LayoutInflater.from(context);
		this.arraySource = arraySource;
	}

	@Override
	public int getCount() {
		return this.arraySource.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		BTDeviceInfo temp = this.arraySource.get(position);
		String Name = temp.getName();
		// An entry with a null or empty name uses its address for the name label instead.
		if ((Name == null) || (Name.equals("")))
			Name = temp.getAddress();

		DeviceItem deviceItem;

		if (convertView == null) {
			deviceItem = new DeviceItem();
			// Inflate a new view and setup the view holder for future use
			convertView = this.mInflater.inflate(R.layout.detect_2_bt_listitem_v2, null);

			deviceItem.deviceName = (TextView) convertView
					.findViewById(R.id.textView_aicupname);
			deviceItem.deviceAddress = (TextView) convertView
					.findViewById(R.id.textView_mac);
			deviceItem.NO = (TextView) convertView
					.findViewById(R.id.textview_num);
			convertView.setTag(deviceItem);

		} else {

			deviceItem = (DeviceItem) convertView.getTag();
		}

		deviceItem.deviceName.setText(Name);
		deviceItem.deviceAddress.setText(temp.getAddress());
		// Numbers are 1-based: position 0 shows "1" and position 9 shows "10".
		deviceItem.NO.setText(position + 1 + "");

		return convertView;
	}

	/**
	 * Holds the three label lookups of one inflated row, so a reused row skips findViewById.
	 */
	static class DeviceItem {
		TextView deviceName;
		TextView deviceAddress;
		TextView NO;
	}

}
