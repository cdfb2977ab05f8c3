/*
 * Holds one process-wide session cookie in a static field; it stays null until setCookie is
 * called.
 */
package com.gardanex.watermaster.util;

/**
 * 与服务器的会话：保存服务器返回的会话Cookie
 */
public class CommunicationUtil {
	private static String cookie = null;

	public static String getCookie() {
		return cookie;
	}

	public static void setCookie(String value) {
		cookie = value;
	}
}
