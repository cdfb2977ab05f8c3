/*
 * Shows drink records newest-first: position 0 maps to the last element of the backing list. Each
 * row shows either a water-quality value in ppm or an intake amount in ml. The choice comes from a
 * flag that turns on once any bound record has cup type 3 or 4. In that mode rows use a second
 * layout that also has a date label. Rows are reused through a holder stored under a tag key, and
 * the top row is highlighted.
 */
package com.gardanex.watermaster.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 饮用水历史列表模版
 */
public class DrinkListAdapter extends BaseAdapter {
	private List<DrinkVO> mList = null;
	private LayoutInflater inflater = null;
	/**
	 * Starts false and is only ever set to true, in getView; once a cup 3 or 4 record is bound,
	 * every later row of this adapter uses the quality layout, labels and value.
	 */
	boolean isShowTds = false;

	public DrinkListAdapter(Context context, ArrayList<DrinkVO> list) {
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		// Reverses the index in the same way getView does: with 5 records, position 0 returns
		// element 4 and position 4 returns element 0.
		return mList.get(mList.size() - 1 - position);
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		DrinkVO vo = mList.get(mList.size() - 1 - position);
		if (vo.getCup() == 3 || vo.getCup() == 4) {
			isShowTds = true;
		}

		ViewHolder holder = null;

		// A row inflated before the flag turned true has no date label, so it is not reused then.
		if (convertView == null || isShowTds
				&& ((ViewHolder) convertView.getTag(R.id.tag_view_holder)).textViewDateLabel == null) {
			// Inflate a new view and setup the view holder for future use
			if (isShowTds) {
				convertView = inflater.inflate(
						R.layout.fragment_date_detail_list_item_hat_v1, null);
			} else {
				convertView = inflater.inflate(
						R.layout.fragment_date_detail_list_item_v2, null);
			}

			// initHolder reads the same flag, so it has to run after the layout choice above; only
			// then does the date label lookup match the inflated layout.
			holder = initHolder(convertView);
			// Set the tag (view holder) to the inflated view
			convertView.setTag(R.id.tag_view_holder, holder);

		} else {
			// Most of the times, the view gets reused
			// convertView is a dangling (leftover) view.
			holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
		}

		String id = vo.getDrinkid();
		float drinkVal = 0f;

		if (isShowTds) {
			drinkVal = vo.getTds();
			holder.textViewDataLabel.setText("水质");
			holder.textViewUnit.setText("ppm");
		} else {
			drinkVal = vo.getDrinkwater();
			holder.textViewDataLabel.setText("饮水量");
			holder.textViewUnit.setText("ml");
		}

		String date = CommonUtil.getDateWithoutYear(vo.getDrinktime());
		String time = CommonUtil.getTimeWithoutSec(vo.getDrinktime());

		// The record id goes under its own tag key, so it does not overwrite the holder stored
		// under the holder key.
		convertView.setTag(R.id.tag_id, id);

		// Only the quality layout has a date label, so the date string is shown only in that mode.
		if (isShowTds) {
			holder.textViewDateLabel.setText(date);
		}
		holder.textViewAddtime.setText(time);
		holder.textViewDrink.setText(drinkVal + "");
		// Both text views carry the display position (0 = newest), not the index in the backing
		// list.
		holder.textViewDrink.setTag(position);

		holder.textViewAddtime.setTag(position);

		// highlight the latest record
		if (position == 0) {
			// Both circle images and the time colour are set in every case, because a reused row
			// may still carry the other state.
			convertView.findViewById(R.id.imageView_circle_hit).setVisibility(
					View.VISIBLE);
			convertView.findViewById(R.id.imageView_circle).setVisibility(
					View.INVISIBLE);

			holder.textViewAddtime.setTextColor(Color.rgb(161, 216, 19));
			if (isShowTds) {
				holder.textViewDateLabel.setTextColor(Color
						.rgb(161, 216, 19));
			}
		} else {
			convertView.findViewById(R.id.imageView_circle_hit).setVisibility(
					View.INVISIBLE);
			convertView.findViewById(R.id.imageView_circle).setVisibility(
					View.VISIBLE);

			holder.textViewAddtime.setTextColor(Color.BLACK);
			if (isShowTds) {
				holder.textViewDateLabel.setTextColor(Color.BLACK);
			}
		}

		// for item color
		if (position % 2 == 0) {
			// Even positions get white and odd ones a light grey; it is set on every bind for the
			// same reuse reason.
			convertView.setBackgroundColor(Color.WHITE);
		} else {
			convertView.setBackgroundColor(Color.rgb(250, 250, 250));
		}

		return convertView;
	}

	static class ViewHolder {
		// drink date
		TextView textViewDateLabel;
		// drink add time
		TextView textViewAddtime;
		// drink data label
		TextView textViewDataLabel;
		// drink value
		TextView textViewDrink;
		//unit
		TextView textViewUnit;
	}

	/**
	 * The date label stays null unless the flag is set, and getView's reuse check relies on that
	 * null to spot rows inflated in the amount layout.
	 */
	private ViewHolder initHolder(View convertView) {
		ViewHolder holder = new ViewHolder();

		if (isShowTds) {
			holder.textViewDateLabel = (TextView) convertView
					.findViewById(R.id.textDateLabel);
		}
		holder.textViewAddtime = (TextView) convertView
				.findViewById(R.id.textViewAddtime);
		holder.textViewDataLabel = (TextView) convertView
				.findViewById(R.id.textViewDataLabel);
		holder.textViewDrink = (TextView) convertView
				.findViewById(R.id.textViewDrink);
		holder.textViewUnit = (TextView) convertView
				.findViewById(R.id.textViewUnit2);
		return holder;
	}
}
