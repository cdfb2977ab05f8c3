/*
 * Two independent helpers. One turns an image Uri into a file path: for a file Uri or one with no
 * scheme it returns the Uri's own path, and otherwise it reads the MediaStore DATA column from a
 * content query. The other writes a Bitmap as JPEG at quality 90, creating parent directories
 * first.
 */
package com.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片文件工具类
 */
public class ImageRectUtil {

	/**
	 * 由Uri取得图片文件路径
	 * @return 文件路径，无法取得时为null
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA }, null, null, null);
			// An empty result or a failing query leaves path null; the cursor is closed either
			// way.
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 保存拍照图片（JPEG）
	 */
	public static void saveCaptrueImage(Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
