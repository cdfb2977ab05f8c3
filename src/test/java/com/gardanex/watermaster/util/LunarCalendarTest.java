/*
 * Checks the solar month lengths and the lunar leap months and names that the date wheels draw on,
 * using the LundarToSolar and SolarToLundar utilities.
 */
package com.gardanex.watermaster.util;

import static org.junit.Assert.assertEquals;

import com.utils.LundarToSolar;
import com.utils.SolarToLundar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Month lengths behind the date wheels, solar and lunar.
 */
@RunWith(RobolectricTestRunner.class)
public class LunarCalendarTest {

	@Test
	public void solarMonthLengthsFollowTheLeapYearRule() {
		// 2000 is divisible by 400 and so is a leap year; 1900 is divisible by 100 but not by 400,
		// so its February has 28 days.
		assertEquals(29, LundarToSolar.iGetSYearMonthDays(2000, 2));
		assertEquals(28, LundarToSolar.iGetSYearMonthDays(1900, 2));
		assertEquals(29, LundarToSolar.iGetSYearMonthDays(2024, 2));
		assertEquals(30, LundarToSolar.iGetSYearMonthDays(2023, 4));
		assertEquals(31, LundarToSolar.iGetSYearMonthDays(2023, 12));
	}

	@Test
	public void lunarYearsKnowTheirLeapMonthAndNames() {
		// leapMonth gives the number of the year's leap month, or 0 when there is none, and
		// leapDays is then 0.
		assertEquals(2, SolarToLundar.leapMonth(2023)); // 闰二月
		assertEquals(4, SolarToLundar.leapMonth(2020)); // 闰四月
		assertEquals(0, SolarToLundar.leapMonth(2024));
		assertEquals(29, SolarToLundar.leapDays(2023));
		assertEquals(0, SolarToLundar.leapDays(2024));
		assertEquals("甲辰年", SolarToLundar.getChinaYearString(2024));
		assertEquals("廿九", SolarToLundar.getChinaDayString(29));
		assertEquals("腊", SolarToLundar.getChinaMonthString(12));
	}
}
