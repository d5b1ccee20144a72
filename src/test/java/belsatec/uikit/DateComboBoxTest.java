/*
 * Checks that DateComboBox tells its listeners only when the date changes. The time of day is
 * dropped. Picking a month clamps the day to that month's last day. A year before the set range is
 * still taken.
 */
package belsatec.uikit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class DateComboBoxTest {

	@Test
	void tellsListenersOfChangedDatesOnly() {
		DateComboBox combo = new DateComboBox(true, true);
		combo.setYearRange(2000, 2024);
		List<Calendar> heard = new ArrayList<Calendar>();
		DateChangedListener listener = evt -> heard.add(((DateComboBox) evt.getSource()).getDate());
		combo.addDateChangedListener(listener);

		// 15:30 is dropped, so the later midnight value for the same day sends no second event.
		combo.setDate(new GregorianCalendar(2020, Calendar.JANUARY, 31, 15, 30));
		combo.setDate(new GregorianCalendar(2020, Calendar.JANUARY, 31));
		assertEquals(1, heard.size(), "the same day again is no change");
		assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 31), heard.get(0));

		// the user picks February: the 31st becomes the month's last day
		@SuppressWarnings("unchecked")
		JComboBox<String> month = (JComboBox<String>) combo.getComponent(1);
		// Component 1 is the month box; 2020 is a leap year, so January 31 becomes February 29.
		month.setSelectedIndex(Calendar.FEBRUARY);
		assertEquals(2, heard.size());
		assertEquals(new GregorianCalendar(2020, Calendar.FEBRUARY, 29), combo.getDate());

		combo.setDate(new GregorianCalendar(1995, Calendar.MAY, 1));
		// This change is heard, making the third event.
		assertEquals(1995, combo.getDate().get(Calendar.YEAR), "a year before the range is added to it");

		combo.removeDateChangedListener(listener);
		// After removal the listener hears nothing, so the count stays at 3.
		combo.setDate(new GregorianCalendar(2021, Calendar.MARCH, 3));
		assertEquals(3, heard.size());
	}
}
