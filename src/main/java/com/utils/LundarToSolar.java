package com.utils;

import android.icu.util.Calendar;
import android.icu.util.GregorianCalendar;

/**
 * Solar (Gregorian) calendar facts used by the date wheels.
 */
public class LundarToSolar {

	/**
	 * Number of days of a Gregorian month, month 1..12.
	 */
	public static int iGetSYearMonthDays(int year, int month) {
		GregorianCalendar cal = new GregorianCalendar(year, month - 1, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
