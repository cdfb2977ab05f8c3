/*
 * Static helpers with no shared state apart from a constant digit table. They cover toasts that
 * ignore a null context, lowercase MD5 hex digests, a connectivity check, and reflection-based
 * conversion of an object's fields to a Gson JsonObject. They also produce random hex strings,
 * slice date-time text, convert small numbers to Chinese numerals and pad with zeros.
 */
package com.gardanex.watermaster.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 通用工具
 */
public class CommonUtil {

	/**
	 * Indexed by digit value 0 to 9 and read by toChinese.
	 */
	private static final String[] CHINESE_NUMBERS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	public static void displayToast(Context context, String text) {
		if (context == null) {
			return;
		}
		// Null text is shown as an empty toast.
		Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT).show();
	}

	public static void displayToast(Context context, int resId) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 小写32位MD5
	 */
	public static String getMD5String(String text) {
		// text must be non-null; an empty string returns an empty result rather than a digest.
		if (text.isEmpty()) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255, so %02x always gives two digits
				// (byte -1 becomes ff). The 16 digest bytes therefore give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 网络状态：0 已连接，1 未连接
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager and the absence of an active network both count as not
		// connected, which returns 1.
		return info != null && info.isConnected() ? 0 : 1;
	}

	/**
	 * 按字段名把对象转为JSON
	 */
	public static JsonObject bean2JsonObject(Object bean) throws IllegalArgumentException, IllegalAccessException {
		Gson gson = new Gson();
		JsonObject obj = new JsonObject();
		// getDeclaredFields covers only the bean's own class, not fields from superclasses; static
		// fields are skipped, so the keys are exactly the instance field names.
		for (Field field : bean.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			// A null field value becomes JSON null, so its key is still present.
			obj.add(field.getName(), gson.toJsonTree(field.get(bean)));
		}
		return obj;
	}

	/**
	 * 32位随机串(用作文件名)
	 */
	public static String get32RandomString(String prefix) {
		// A UUID with its four hyphens removed leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * yyyy-MM-dd HH:mm:ss → yyyy-MM-dd
	 */
	public static String getDate(String datetime) {
		// Returns everything before the first space; a string with no space is returned whole.
		return datetime.split(" ")[0];
	}

	/**
	 * yyyy-MM-dd HH:mm:ss → MM-dd
	 */
	public static String getDateWithoutYear(String datetime) {
		String date = getDate(datetime);
		// Drops the text up to and including the first hyphen, leaving MM-dd. With no hyphen,
		// indexOf gives -1 and the whole date is returned.
		return date.substring(date.indexOf('-') + 1);
	}

	/**
	 * yyyy-MM-dd HH:mm:ss → HH:mm；其他文本原样返回
	 */
	public static String getTimeWithoutSec(String datetime) {
		String[] parts = datetime.split(" ");
		if (parts.length < 2) {
			return datetime;
		}
		String[] time = parts[1].split(":");
		// A time part with no colon is returned as it is; otherwise only the first two fields are
		// kept, so 08:30:15 becomes 08:30.
		return time.length < 2 ? parts[1] : time[0] + ":" + time[1];
	}

	/**
	 * yyyy-MM-dd HH:mm:ss → HH
	 */
	public static String getTimeHour(String datetime) {
		// Works on the result of getTimeWithoutSec, so input with no space yields its own text up
		// to the first colon.
		return getTimeWithoutSec(datetime).split(":")[0];
	}

	/**
	 * 数字转中文：1 → 一，12 → 十二
	 */
	public static String toChinese(int num) {
		// num must be 0 or more; values 0 to 9 map straight to the table.
		if (num < 10) {
			return CHINESE_NUMBERS[num];
		}
		if (num < 100) {
			// A tens digit of 1 is dropped and a zero units digit is left out: 10 gives 十, 12
			// gives 十二, 20 gives 二十, 35 gives 三十五.
			return (num / 10 == 1 ? "" : CHINESE_NUMBERS[num / 10]) + "十" + (num % 10 == 0 ? "" : CHINESE_NUMBERS[num % 10]);
		}
		// Numbers of 100 or more fall back to Arabic digits.
		return String.valueOf(num);
	}

	/**
	 * 用0补足长度，left为true时补在左边
	 */
	public static String addZore(boolean left, int len, String s) {
		StringBuilder sb = new StringBuilder(s);
		// A string already len characters or longer is returned unchanged. For example, left true,
		// len 3 and "7" give "007".
		while (sb.length() < len) {
			if (left) {
				sb.insert(0, '0');
			} else {
				sb.append('0');
			}
		}
		return sb.toString();
	}
}
