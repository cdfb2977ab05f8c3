/*
 * Comment list for one article: it requests the first page of up to SIZE comments for the msgid
 * extra, and mUIHandler turns the JSON reply into one display string per comment in mList, which
 * backs the ArrayAdapter on the list view. An empty-state view appears when no comment was parsed.
 */
package com.gardanex.watermaster;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.helper.AppCommHelper;
import com.gardanex.watermaster.helper.AppConnHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文章评论列表：extra msgid 为文章id
 */
public class CmtListActivity extends FragmentActivity {

	/**
	 * Page size sent as the size query parameter; only page 1 is ever requested.
	 */
	private static final int SIZE = 20;
	private final ArrayList<String> mList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) this.findViewById(R.id.textViewTitle)).setText("评论");
		getLayoutInflater().inflate(R.layout.activity_cmt_list, (ViewGroup) findViewById(R.id.container));
		mAdapter = new ArrayAdapter<String>(this, R.layout.item_cmt_list, R.id.textViewCmt, mList);
		((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);
		String url = AppCommHelper.getUrlCmtList() + "?msgid=" + getIntent().getStringExtra("msgid") + "&page=1&size=" + SIZE;
		AppConnHelper.getInstance(this).getFromServer(url, mUIHandler, 0);
	}

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before parsing, so a failed or malformed reply leaves the list empty and
			// shows the empty view instead of stale rows.
			mList.clear();
			try {
				// 返回 {"code":"10000","data":[{"username":..,"content":..,"pubdate":..}]}
				JSONArray data = new JSONObject((String) msg.obj).getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject cmt = data.getJSONObject(i);
					// Each row reads username, two spaces, pubdate, a newline, then content;
					// missing fields become empty strings through optString.
					mList.add(cmt.optString("username") + "  " + cmt.optString("pubdate") + "\n" + cmt.optString("content"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Checked after the loop, so a reply that fails partway still shows whatever comments
			// were added before the error.
			findViewById(R.id.textViewEmpty).setVisibility(mList.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
			mAdapter.notifyDataSetChanged();
		}
	};
}
