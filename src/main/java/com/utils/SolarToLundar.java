package com.utils;

import android.icu.util.ChineseCalendar;

/**
 * Lunar calendar facts for the lunar date wheel, taken from the platform's ChineseCalendar. A year here is the
 * lunar year that begins in that Gregorian year.
 */
public class SolarToLundar {
	private static final String[] GAN = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
	private static final String[] ZHI = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
	private static final String[] NUMBER = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二" };
	private static final String[] MONTH = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] TEN = { "初", "十", "廿", "三" };

	/** ChineseCalendar's extended year is the Gregorian year plus 2637. */
	private static ChineseCalendar monthStart(int year, int month, boolean leap) {
		ChineseCalendar cal = new ChineseCalendar();
		cal.clear();
		cal.set(ChineseCalendar.EXTENDED_YEAR, year + 2637);
		cal.set(ChineseCalendar.MONTH, month - 1);
		cal.set(ChineseCalendar.IS_LEAP_MONTH, leap ? 1 : 0);
		cal.set(ChineseCalendar.DAY_OF_MONTH, 1);
		return cal;
	}

	public static String getChinaYearString(int year) {
		int cycle = monthStart(year, 1, false).get(ChineseCalendar.YEAR) - 1;
		return GAN[cycle % 10] + ZHI[cycle % 12] + "年";
	}

	/** 0 when the year has no leap month, else the month (1..12) the leap month follows. */
	public static int leapMonth(int year) {
		for (int m = 1; m <= 12; m++) {
			ChineseCalendar cal = monthStart(year, m, true);
			if (cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1 && cal.get(ChineseCalendar.MONTH) == m - 1) {
				return m;
			}
		}
		return 0;
	}

	public static int leapDays(int year) {
		int m = leapMonth(year);
		return m == 0 ? 0 : monthStart(year, m, true).getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
	}

	public static int monthDays(int year, int month) {
		return monthStart(year, month, false).getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
	}

	public static String getChinaNumber(int n) {
		return NUMBER[n - 1];
	}

	public static String getChinaMonthString(int month) {
		return MONTH[month - 1];
	}

	public static String getChinaDayString(int day) {
		if (day == 10) return "初十";
		if (day == 20) return "二十";
		if (day == 30) return "三十";
		return TEN[day / 10] + NUMBER[(day - 1) % 10];
	}
}
