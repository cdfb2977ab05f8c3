/*
 * Drives a list footer through its loading states. Clicks on the footer reach the supplied
 * listener only while no load is running. startLoading sets the busy flag and shows the spinner,
 * and finishLoading clears both. The caller then calls hasData or noData to set the final text.
 */
package com.gardanex.watermaster.widget;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;

/**
 * 列表底部“加载更多”：点击加载，加载中不可再点，无更多数据时给出提示
 */
public class ListViewFooter {

	private final RelativeLayout mFooterView;
	private final TextView mTextView;
	private final View mProgress;
	private final View.OnClickListener mOnMore;
	private boolean mLoading = false;

	public ListViewFooter(RelativeLayout footerView, View.OnClickListener onMore) {
		mFooterView = footerView;
		mOnMore = onMore;
		mTextView = (TextView) footerView.findViewById(R.id.textViewFooter);
		mProgress = footerView.findViewById(R.id.progressBarFooter);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLoading && mOnMore != null) {
					mOnMore.onClick(v);
				}
			}
		});
	}

	/** 开始加载；正在加载时返回 false */
	public boolean startLoading() {
		// Returning false lets a caller skip a second load that was triggered while one is still
		// running.
		if (mLoading) {
			return false;
		}
		mLoading = true;
		mProgress.setVisibility(View.VISIBLE);
		mTextView.setText(R.string.footer_loading);
		return true;
	}

	public void finishLoading() {
		mLoading = false;
		// The loading text stays in place until hasData or noData replaces it.
		mProgress.setVisibility(View.GONE);
	}

	public void hasData() {
		mFooterView.setVisibility(View.VISIBLE);
		mTextView.setText(R.string.footer_more);
	}

	/** more 为 true：加载更多后已无数据；false：刷新后列表为空 */
	public void noData(boolean more) {
		mTextView.setText(more ? R.string.footer_no_more : R.string.footer_empty);
	}
}
