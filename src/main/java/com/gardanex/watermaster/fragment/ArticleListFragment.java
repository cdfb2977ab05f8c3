/*
 * Shows a tabbed list of articles: it first requests the article types, builds a grid of tabs
 * three per row, then loads the first page of the default type's articles. All server replies come
 * back to one Handler, and the message id tells it which reply this is: 3 for the type list, 0 for
 * a first page, 2 for a further page. A footer view starts each load and shows the outcome, and
 * offers "more" loading. mType, mTypeName and mPage are shared by the tab clicks, the paging and
 * the item clicks.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.ArticleHTMLActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.adapter.ArticleListAdapter;
import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.AppConnHelper;
import com.gardanex.watermaster.helper.JsonHandler;
import com.gardanex.watermaster.model.ArticleTypeVO;
import com.gardanex.watermaster.model.ArticleVO;
import com.gardanex.watermaster.util.DeviceInfoUtil;
import com.gardanex.watermaster.widget.ListViewFooter;

import java.util.ArrayList;

public class ArticleListFragment extends Fragment {

	/**
	 * Page size sent with first-page requests; a batch shorter than this is treated as the last
	 * page and hides the footer.
	 */
	private static final int SIZE = 20;

	private View mFragment;

	private ArrayList<ArticleVO> mList = new ArrayList<ArticleVO>();
	private ListView mListView;
	private RelativeLayout mFooterView;

	/**
	 * Id of the selected article type, sent as the type query parameter; mTypeName becomes the
	 * title of the detail screen.
	 */
	private int mType = 0;
	private String mTypeName = "";
	/**
	 * 1-based page for the next request; it is reset to 1 on each tab change and advanced only
	 * after a non-empty batch arrives.
	 */
	private int mPage = 1;

	private AppConnHelper mConnHelper = null;
	private ListViewFooter mListViewFooter = null;
	private ArticleListAdapter mAdapter = null;

	/**
	 * Device factor from DeviceInfoUtil that scales the tab row height (40 * mCsd pixels); 2 is
	 * used only until onCreateView replaces it.
	 */
	private float mCsd = 2;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragment = inflater.inflate(R.layout.fragment_article_list, null);

		mConnHelper = AppConnHelper.getInstance(getActivity());

		mCsd = DeviceInfoUtil.getDeviceCsd(getActivity());

		mAdapter = new ArticleListAdapter(getActivity(), mList);

		mListView = (ListView) mFragment.findViewById(R.id.listView);
		mFooterView = (RelativeLayout) inflater.inflate(
				R.layout.listview_footer, null);
		// The footer is added before setAdapter, because older ListView versions reject footers
		// added after an adapter is set.
		mListView.addFooterView(mFooterView);
		mListViewFooter = new ListViewFooter(mFooterView, onMoreClick);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listener);

		// Only the type list is requested here; the article list follows once the handler has
		// built the tabs and picked a default type.
		loadType();

		return mFragment;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Tabs are TextViews nested one level inside the row layouts under layoutTab; every other tab
	 * is reset to transparent with white text, then v gets the dark background and yellow text.
	 */
	private void changeTabStyle(View v) {
		LinearLayout parentLayout = (LinearLayout) mFragment
				.findViewById(R.id.layoutTab);
		for (int i = 0; i < parentLayout.getChildCount(); i++) {
			ViewGroup vg = ((ViewGroup) parentLayout.getChildAt(i));
			for (int j = 0; j < vg.getChildCount(); j++) {
				View child = vg.getChildAt(j);
				if (child instanceof TextView) {
					if (child != v) {
						child.setBackgroundColor(Color.TRANSPARENT);
						((TextView) child).setTextColor(Color
								.rgb(255, 255, 255));
					}
				}
			}
		}

		v.setBackgroundColor(Color.rgb(74, 74, 74));
		((TextView) v).setTextColor(Color.rgb(241, 229, 47));
	}

	// 获取文章分类
	private void loadType() {
		String url = AppCommHelper.getUrlArticleTypeList();
		url = new StringBuilder(String.valueOf(url)).toString();
		mConnHelper.getFromServer(url, mUIHandler, 3);
	}

	// 获取文章列表
	private void loadData() {
		// When startLoading returns false nothing is cleared or sent; clearing before the request
		// makes the new type's first page replace the old rows.
		if (mListViewFooter.startLoading()) {
			mList.clear();
			mAdapter.notifyDataSetChanged();

			String url = AppCommHelper.getUrlArticleList();
			url = new StringBuilder(String.valueOf(url)).append("?type=").append(mType)
					.append("&page=").append(mPage).append("&size=")
					.append(SIZE).toString();

			mConnHelper.getFromServer(url, mUIHandler, 0);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			int msgId = msg.what;
			switch (msgId) {
			case 0:
				mListViewFooter.finishLoading();
				updateItemList((String) msg.obj, true, false);
				break;
			case 2:
				mListViewFooter.finishLoading();
				updateItemList((String) msg.obj, false, true);
				break;
			case 3:
				JsonHandler handler = new JsonHandler((String) msg.obj,
						getActivity());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * mCsd));
				LinearLayout.LayoutParams llpChild = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				llpChild.weight = 1;
				LinearLayout parentLayout = (LinearLayout) mFragment
						.findViewById(R.id.layoutTab);
				ArrayList<ArticleTypeVO> list = handler.parseArticleTypeList();
				if (!list.isEmpty()) {
					LinearLayout layout = null;
					for (int i = 0; i < list.size(); i++) {
						// A new row starts every three types, so with 5 types rows start at i=0
						// and i=3 and hold 3 and 2 tabs.
						if (i % 3 == 0) {
							layout = new LinearLayout(getActivity());
							layout.setBackgroundColor(Color.rgb(0, 0, 0));
							layout.setLayoutParams(llp);
							layout.setOrientation(LinearLayout.HORIZONTAL);
							parentLayout.addView(layout);
						}
						TextView tv = new TextView(getActivity());
						tv.setLayoutParams(llpChild);
						tv.setGravity(Gravity.CENTER);
						tv.setTextColor(Color.rgb(255, 255, 255));
						tv.setText(list.get(i).getName());
						tv.setTag(list.get(i).getId());
						layout.addView(tv);

						// The default tab is the second type, or the first when there are fewer
						// than three; with 2 types select is 0, and loadData runs inside the loop
						// once i reaches it.
						int select = 1;
						if (list.size() < 3) {
							select = 0;
						}
						if (i == select) {
							mType = list.get(i).getId();
							mTypeName = list.get(i).getName();
							tv.setTextColor(Color.rgb(251, 229, 47));
							tv.setBackgroundColor(Color.rgb(74, 74, 74));
							mPage = 1;
							loadData();
						}

						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								changeTabStyle(v);

								// The tag holds the id boxed from getId, so it unboxes straight
								// into mType.
								mType = (Integer) v.getTag();
								mTypeName = ((TextView) v).getText().toString();
								mPage = 1;
								loadData();
							}
						});
					}
				}
				break;
			}
		}
	};

	private View.OnClickListener onMoreClick = new View.OnClickListener() {
		public void onClick(View v) {
			loadMore();
		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The row view's tag_id is read as the article id string and placed into the detail
			// page URL.
			String msgid = (String) arg1.getTag(R.id.tag_id);

			Intent intent = new Intent(getActivity(),
					ArticleHTMLActivity.class);
			intent.putExtra("url", AppCommHelper.SERVER + "/mobilewebarticle.jsp?id="
							+ msgid);
			intent.putExtra("id", msgid);
			intent.putExtra("title", mTypeName);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.activity_right_in,
					R.anim.activity_left_out);
		}
	};

	/**
	 * 更新列表数据
	 */
	private void updateItemList(String data, boolean refresh, boolean append) {
		try {
			// With refresh true the data is parsed even when it is null or empty; for a further
			// page an empty reply is ignored.
			if (refresh || (data != null && !data.equals(""))) {
				JsonHandler handler = new JsonHandler(data, getActivity());
				ArrayList<ArticleVO> list = handler.parseArticleList();
				if (!list.isEmpty()) {
					mListViewFooter.hasData();
					mList.addAll(list);
					// The page advances only after rows arrive, so after page 1 loads the next
					// loadMore asks for page=2.
					mPage++;
					mAdapter.notifyDataSetChanged();
				} else {
					// noData receives true for a further page and false for a first page.
					mListViewFooter.noData(!refresh);
				}

				// A short batch ends paging: 12 items, which is fewer than 20, with rows shown
				// hides the footer; with no rows the footer stays visible to show the noData
				// state.
				if (list.size() < SIZE && mList.size() > 0) {
					mFooterView.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			// Parse failures are only logged, and the list keeps its current rows.
			ex.printStackTrace();
		}
	}

	/**
	 * Appends the next page of the current type to the existing rows; unlike loadData it clears
	 * nothing and sends no size parameter.
	 */
	public void loadMore() {
		if (mListViewFooter.startLoading()) {
			String url = AppCommHelper.getUrlArticleList();
			url = new StringBuilder(String.valueOf(url)).append("?type=").append(mType)
					.append("&page=").append(mPage).toString();

			mConnHelper.getFromServer(url, mUIHandler, 2);
		}
	}
}
