/*
 * Loads network images into ImageViews. addTask queues url and view pairs in two parallel lists,
 * and doTask walks them, either serving a bitmap from a process-wide cache or starting one
 * AsyncTask per uncached url. A bitmap is shown only if the view's tag still equals its url, so a
 * view that was reused for another url before its download finished is left alone. doTask empties
 * the queue, so each pair is handled once.
 */
package com.gardanex.watermaster.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络图片加载 <br>
 * addTask登记（地址，ImageView），doTask后台下载；ImageView的tag仍为该地址时才显示
 */
public class LoadImage {

	/**
	 * Static, so it is shared by every instance and keyed by url; only non-null decoded bitmaps
	 * are put in it, from onPostExecute.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * Parallel lists where index i of urls pairs with index i of views; addTask appends to both
	 * together, so their sizes stay equal.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<ImageView> views = new ArrayList<ImageView>();

	public void addTask(String url, ImageView iv) {
		// A null or empty url, or a null view, is dropped without queuing anything.
		if (url == null || url.equals("") || iv == null) {
			return;
		}
		urls.add(url);
		views.add(iv);
	}

	public void doTask() {
		for (int i = 0; i < urls.size(); i++) {
			final String url = urls.get(i);
			final ImageView iv = views.get(i);
			// The cache is filled only when a download completes, so the same url queued twice
			// before then starts two downloads.
			if (cache.containsKey(url)) {
				show(url, iv, cache.get(url));
				continue;
			}
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return download(url);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					// A failed download (null) is neither cached nor shown, so a later doTask
					// tries that url again.
					if (bitmap != null) {
						cache.put(url, bitmap);
						show(url, iv, bitmap);
					}
				}
			}.execute();
		}
		urls.clear();
		views.clear();
	}

	private static void show(String url, ImageView iv, Bitmap bitmap) {
		// A null tag makes equals return false, so the bitmap is not set.
		if (url.equals(iv.getTag())) {
			iv.setImageBitmap(bitmap);
		}
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200 yields null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, and onPostExecute then treats
			// it as a failure.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
