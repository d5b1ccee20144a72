/*
 * Checks the integer date (yyyyMMdd) and time (HHmmss) forms on a leap day: 29 Feb 2024 gives
 * 2024*10000 + 2*100 + 29 = 20240229, and 07:05:09 gives 7*10000 + 5*100 + 9 = 70509, with no
 * leading zero.
 */
package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class RxTimeToolsTest {

	@Test
	void dateAndTimeIntsAndFormats() {
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.FEBRUARY, 29, 7, 5, 9);
		assertEquals(20240229, RxTimeTools.getDateInt(cal));
		assertEquals(70509, RxTimeTools.getTimeInt(cal));
		assertEquals(20240229, RxTimeTools.getDateInt(RxTimeTools.getCalendar(20240229)));
		// 28 Feb to 1 Mar 2024 spans the 29th, so the difference is 2.
		assertEquals(1, RxTimeTools.getDateDiff(20240228, 20240301) - 1, "leap day counted");
		assertEquals(-31, RxTimeTools.getDateDiff(20240201, 20240101));
		assertEquals("29.02.2024", RxTimeTools.formatDate(20240229));
		assertEquals("", RxTimeTools.formatDate(0));
		assertEquals("2024-02-29", RxTimeTools.formatISO8601Date(20240229));
		assertEquals("07:05:09", RxTimeTools.formatTimeWithSecs(70509));
		assertEquals(RxTimeTools.getDateInt(), RxTimeTools.getDateInt(0));
	}
}
