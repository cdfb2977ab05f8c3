/*
 * Renders the leading bytes of an array as uppercase hex pairs separated by single spaces.
 */
package com.gz.ble.utils;

/**
 * 字节与文本之间的转换
 */
public class Conversion {

    /**
     * 前len个字节转成十六进制文本，如 "FF 05 B3"
     */
    public static String BytetohexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF makes byte -1 print as FF instead of a sign-extended value.
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }
}
