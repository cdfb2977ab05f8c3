/*
 * Base for popup dialogs whose body is a list-style view filled from a list of strings. initView
 * empties the container, gets the view from genView and attaches the inner adapter. It then routes
 * item clicks and the positive button to the overridable itemClick and click hooks. The inner
 * adapter inflates the subclass layout for each row, sets the item as the row title and stores it
 * under the id tag. It then lets updateView mark rows found in its selection list.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 带AdapterView的基本PopWindowDialog
 */
public abstract class AdapterViewDialog extends PopupWindowDialog {
	/**
	 * The constructor replaces it with the caller's list, so the adapter reads that list itself
	 * rather than a copy.
	 */
	private ArrayList<String> data = new ArrayList<String>();

	private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	/**
	 * Inflated by the adapter for each new row. The subclass initHolder must find a title view in
	 * it, because getView sets text on that view at once.
	 */
	protected int mLayout;
	protected DialogRadioAdapter mAdapter;

	/**
	 * Both listeners forward to the hooks at call time, so subclass overrides take effect without
	 * registering anything else.
	 */
	private AdapterView.OnItemClickListener itemClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			itemClick(parent, view, position, id);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			click(v);
		}
	};

	/**
	 * 自定义弹出框初始化方法。
	 * 
	 * @param parent
	 *            View 弹出框底部的parent控件
	 * @param list
	 *            ArrayList<String> 弹出框要显示的内容
	 * @param layout
	 *            int 自定义内容界面的Layout
	 */
	protected AdapterViewDialog(View parent, ArrayList<String> list, int layout) {
		super(parent);
		mLayout = layout;
		data = list;
		// Built in the base constructor, which runs before any subclass constructor body, so
		// mAdapter is ready for subclass code.
		mAdapter = new DialogRadioAdapter(parent.getContext(), data);
	}

	/**
	 * 自定义弹出框初始化方法。
	 * 
	 * @param parent
	 *            View 弹出框底部的parent控件
	 * @param list
	 *            ArrayList<String> 弹出框要显示的内容
	 * @param layout
	 *            int 自定义内容界面的Layout
	 * @param title
	 *            弹出框标题
	 */
	protected AdapterViewDialog(View parent, ArrayList<String> list,
			int layout, String title) {
		super(parent, title);
		mLayout = layout;
		data = list;
		mAdapter = new DialogRadioAdapter(parent.getContext(), data);
	}


	@Override
	public void initView(RelativeLayout rl) {
		// Emptying the container first means a repeated initView call replaces the list view
		// instead of adding a second one.
		rl.removeAllViews();
		mList.clear();

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// genView returns null unless overridden, and setAdapter is called on the result straight
		// after, so each concrete subclass has to return a view.
		AdapterView<?> view = genView(rl.getContext());
		((AdapterView) view).setAdapter(mAdapter);
		view.setOnItemClickListener(itemClicklistener);
		view.setLayoutParams(rlp);
		rl.addView(view);

		// The positive button is routed through click, which subclasses override to report the
		// result.
		setOnPositiveClick(clickListener);
	}

	/**
	 * 解析自定义的Layout，返回一个含有自定义AdapterView的View对象，基本PopWindow将以此代替其AdapterView
	 * 
	 * @param context
	 *            Context 该View的Context
	 * @return AdapterView<?> 自定义的内容视图
	 */
	protected AdapterView<?> genView(Context context) {
		return null;
	}

	/**
	 * AdapterView子项被点击后接收通知事件
	 * 
	 */
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * 确定键被点击后接收通知事件
	 * 
	 */
	public void click(View v) {

	}

	/**
	 * 更新显示内容(AdapterView中选中项)
	 * 
	 */
	protected void updateDate(String current) {

	}

	/**
	 * 更新显示内容（AdapterView中选中项）【多选】
	 * 
	 */
	protected void updateDate(ArrayList<String> current) {

	}

	/**
	 * 初始化AdapterView的Holder
	 * 
	 */
	protected ViewHolder initHolder(View convertView) {
		// getView calls this for each newly inflated row and uses its title view right away, so
		// subclasses need to return a filled holder.
		return null;
	}

	/**
	 * 更新AdapterView的显示内容
	 * 
	 */
	protected void updateView(ArrayList<String> selectedId, String item,
			ViewHolder holder) {

	}

	/**
	 * ivValue is a plain View, so any view type in the row layout can fill it.
	 */
	static class ViewHolder {
		// value image view
		View ivValue;

		// value label
		TextView tvTitle;
	}

	/**
	 * 弹出框内容的适配器
	 */
	class DialogRadioAdapter extends BaseAdapter {
		private List<String> mList = null;
		private LayoutInflater inflater = null;
		/**
		 * Holds item strings, the same values getView puts under each row's id tag, not positions.
		 */
		private ArrayList<String> selectedId = new ArrayList<String>();

		public DialogRadioAdapter(Context context, ArrayList<String> list) {
			mList = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectedId(ArrayList<String> id) {
			// Adopts the given list by reference, so later add and clear calls change the caller's
			// list.
			this.selectedId = id;
		}

		/**
		 * Leaves exactly one selected item, for single-choice dialogs.
		 */
		public void resetSelectedId(String id) {
			this.selectedId.clear();
			this.addSelectedId(id);
		}

		public void addSelectedId(String id) {
			this.selectedId.add(id);
		}

		public ArrayList<String> getSelectedId() {
			return this.selectedId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflate a new view and setup the view holder for future use
				convertView = inflater.inflate(mLayout, null);

				holder = initHolder(convertView);
				// Set the tag (view holder) to the inflated view
				convertView.setTag(R.id.tag_view_holder, holder);

			} else {
				// Most of the times, the view gets reused
				// convertView is a dangling (leftover) view.
				holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
			}
			String item = mList.get(position);
			// Stores the item text on the row so click handlers can read which item the row shows.
			convertView.setTag(R.id.tag_id, item);

			holder.tvTitle.setText(item);

			updateView(selectedId, item, holder);

			return convertView;
		}
	}
}
