/*
 * Adapter for article rows over a caller-owned list of ArticleVO. Each row shows the title,
 * carries the article id as a string tag under tag_id, and alternates its background by position.
 */
package com.gardanex.watermaster.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.ArticleVO;

import java.util.ArrayList;

/**
 * 文章列表适配器，行的 tag_id 为文章id
 */
public class ArticleListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<ArticleVO> list;

	public ArticleListAdapter(Context ctx, ArrayList<ArticleVO> list) {
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleVO vo = list.get(position);
		TextView title;
		// A new row caches its title TextView under tag_view_holder, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_article_list, null);
			title = (TextView) convertView.findViewById(R.id.textViewTitle);
			convertView.setTag(R.id.tag_view_holder, title);
		} else {
			title = (TextView) convertView.getTag(R.id.tag_view_holder);
		}
		title.setText(vo.getTitle());
		// Rewritten on every bind because a recycled row may still carry another article's id.
		convertView.setTag(R.id.tag_id, String.valueOf(vo.getId()));
		// Even positions are white and odd ones a near-white grey of 250,250,250; set every time
		// because recycled rows keep their old colour.
		convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.rgb(250, 250, 250));
		return convertView;
	}
}
