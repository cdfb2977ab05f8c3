/*
 * Adapter for drinking-plan rows: each shows a title and an icon chosen by index from
 * PlanImageVO.icos, and the row whose planid equals selectedId shows a selected mark. The planid
 * is also stored as the row tag under tag_id. A change made through setSelectedId reaches rows
 * only on their next bind.
 */
package com.gardanex.watermaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.PlanImageVO;
import com.gardanex.watermaster.model.PlanVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 饮水计划类型列表Adapter，选中的计划显示选中标记
 */
public class PlanListAdapter extends BaseAdapter {
	private List<PlanVO> mList = null;
	private LayoutInflater inflater = null;
	/**
	 * Null means no plan is selected; since rows compare planid.equals(selectedId), a null
	 * selection matches no row.
	 */
	private String selectedId = null;

	public PlanListAdapter(Context context, ArrayList<PlanVO> list) {
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void setSelectedId(String id) {
		this.selectedId = id;
	}

	public String getSelectedId() {
		return selectedId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_plan_list, null);
			holder = new ViewHolder();
			holder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);
			holder.imageViewKey = (ImageView) convertView.findViewById(R.id.imageViewKey);
			holder.imageViewSelected = convertView.findViewById(R.id.imageViewSelected);
			convertView.setTag(R.id.tag_view_holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
		}

		PlanVO vo = mList.get(position);
		convertView.setTag(R.id.tag_id, vo.getPlanid());
		holder.textViewValue.setText(vo.getTitle());
		// getImage is used as an array index, so it must lie between 0 and icos.length - 1.
		holder.imageViewKey.setImageResource(PlanImageVO.icos[vo.getImage()]);
		// INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift when
		// the selection moves.
		holder.imageViewSelected.setVisibility(vo.getPlanid().equals(selectedId) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder {
		TextView textViewValue;
		ImageView imageViewKey;
		View imageViewSelected;
	}
}
