/*
 * Wraps one private SharedPreferences file named by the caller. Its typed getters return the
 * default for an absent key. The bulk setter chooses the put method from each value's runtime type
 * and commits once for the whole map.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 偏好设置读写，每个值按调用者使用的类型存取
 */
public class PreferenceUtil {
	private final SharedPreferences mPref;

	public PreferenceUtil(Context context, String name) {
		mPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getPreference(String key, int defValue) {
		return mPref.getInt(key, defValue);
	}

	public long getPreference(String key, long defValue) {
		return mPref.getLong(key, defValue);
	}

	public boolean getPreference(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}

	public String getPreference(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	/**
	 * 按值的类型保存每一项
	 */
	public void setPreference(Map<String, Object> valueMaps) {
		SharedPreferences.Editor editor = mPref.edit();
		for (Map.Entry<String, Object> entry : valueMaps.entrySet()) {
			Object value = entry.getValue();
			// Types other than Boolean, Integer, Long and Float, such as Double, are stored as
			// their toString text, and a null value is passed to putString as null.
			if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(entry.getKey(), (Float) value);
			} else {
				editor.putString(entry.getKey(), value == null ? null : value.toString());
			}
		}
		// commit writes synchronously, so the values are stored when this returns.
		editor.commit();
	}
}
