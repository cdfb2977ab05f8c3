/*
 * Multi-choice grid dialog. Each item click toggles that item's string in the adapter's selection
 * list and redraws the grid. The positive button passes the current selection to a registered
 * listener.
 */
package com.gardanex.watermaster.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.gardanex.watermaster.R;

import java.util.ArrayList;

/**
 * 可多选的GridView PopWindowDialog
 */
public class CheckBoxDialog extends GridViewDialog {
	protected OnPositiveClickListener mListener = null;

	public CheckBoxDialog(View parent, ArrayList<String> list) {
		super(parent, list);
	}

	public CheckBoxDialog(View parent, ArrayList<String> list, String title) {
		super(parent, list, title);
	}

	@Override
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's id tag holds its item string, so membership is tested by value: tapping a
		// selected item removes it, and tapping it again adds it back.
		if (mAdapter.getSelectedId().contains(view.getTag(R.id.tag_id))) {
			mAdapter.getSelectedId().remove(view.getTag(R.id.tag_id));
		} else {
			mAdapter.addSelectedId((String) view.getTag(R.id.tag_id));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void click(View v) {
		if (mListener != null) {
			// The listener gets the live selection list itself, not a snapshot.
			mListener.onClick(v, mAdapter.getSelectedId());
		}
	}

	@Override
	public void updateDate(ArrayList<String> current) {
		if (mAdapter != null) {
			// Later toggles edit the list passed in here, since the adapter adopts it directly.
			mAdapter.setSelectedId(current);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 绑定正按钮监听事件
	 * <p>
	 * 正按钮点击时执行的动作
	 * 
	 */
	public void setOnPositiveListener(OnPositiveClickListener listener) {
		mListener = listener;
	}

	/**
	 * 接收正按钮监听事件的接口
	 */
	public interface OnPositiveClickListener {
		public void onClick(View v, ArrayList<String> selectedId);
	}
}
