/*
 * Binds ranking entries to rows in list order. Each row shows the user's name, the score scaled to
 * an integer, the rank with a separator and an avatar image. The avatar first shows a placeholder
 * and is then handed, with the user's header value as its tag, to one image loader shared by the
 * adapter. Rows are reused through a holder stored under a tag key, and the user id is stored
 * under a second key.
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
import com.gardanex.watermaster.imageloader.LoadImage;
import com.gardanex.watermaster.model.RankVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 饮用水排行列表Adapter
 */
public class RankListAdapter extends BaseAdapter {
	private List<RankVO> mList = null;
	/**
	 * One loader per adapter, so every row's image task goes to the same instance.
	 */
	private LoadImage mLoadImage = new LoadImage();
	private LayoutInflater inflater = null;

	public RankListAdapter(Context context, ArrayList<RankVO> list) {
		mList = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			// Inflate a new view and setup the view holder for future use
			convertView = inflater.inflate(R.layout.item_rank_list, null);
			holder = initHolder(convertView);
			// Set the tag (view holder) to the inflated view
			convertView.setTag(R.id.tag_view_holder, holder);

		} else {
			// Most of the times, the view gets reused
			// convertView is a dangling (leftover) view.
			holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
		}

		RankVO vo = mList.get(position);
		String id = vo.getUser().getUserid();
		String name = vo.getUser().getUsername();
		String head = vo.getUser().getUheader();
		// Multiplied by 100 and truncated toward zero: a score of 0.8765 shows as 87.
		int score = (int) (vo.getScore() * 100.0);
		int rank = vo.getRank();

		convertView.setTag(R.id.tag_id, id);

		holder.textViewName.setText(name);
		holder.textViewScore.setText(String.valueOf(score));
		// The rank is followed by an enumeration comma: rank 3 shows "3、".
		holder.textViewRank.setText(rank + "、");


		// The placeholder is set on every bind, so a reused row does not keep the previous user's
		// avatar. The tag ties the view to this row's header value.
		holder.imageViewHead.setImageResource(R.drawable.tmp_userhead);
		holder.imageViewHead.setTag(head);

		// A task is added on every bind, including when a recycled row is rebound, and doTask runs
		// after each one.
		mLoadImage.addTask(head, holder.imageViewHead);

		// start load images
		mLoadImage.doTask();

		return convertView;
	}

	static class ViewHolder {
		// user name
		TextView textViewName;
		// user score
		TextView textViewScore;
		// user rank
		TextView textViewRank;
		//head image
		ImageView imageViewHead;
	}

	/**
	 * Each id looked up here must exist in the rank row layout, since getView uses all four views
	 * without checks.
	 */
	private ViewHolder initHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.textViewName = (TextView) convertView
				.findViewById(R.id.textViewName);
		holder.textViewScore = (TextView) convertView
				.findViewById(R.id.textViewScore);
		holder.textViewRank = (TextView) convertView
				.findViewById(R.id.textViewRank);
		holder.imageViewHead = (ImageView) convertView.findViewById(R.id.imageViewHead);
		return holder;
	}

}
