package belsatec.uikit;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/** Picks a date with day, month and year combo boxes; tells its listeners when the date changes. */
public class DateComboBox extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<Integer> m_DayCombo = new JComboBox<Integer>();
	private final JComboBox<String> m_MonthCombo = new JComboBox<String>();
	private final JComboBox<Integer> m_YearCombo = new JComboBox<Integer>();
	private final CopyOnWriteArrayList<DateChangedListener> m_Listeners = new CopyOnWriteArrayList<DateChangedListener>();
	/** The date at midnight; today at the start. */
	private Calendar m_Date;
	/** Set while the combos are filled from m_Date, so their events are not taken for user picks. */
	private boolean m_bUpdating = false;

	/** bShowDay and bShowMonth show the day and the month combo; the year is always shown. */
	public DateComboBox(boolean bShowDay, boolean bShowMonth) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		Calendar now = Calendar.getInstance();
		m_Date = Calendar.getInstance();
		m_Date.clear();
		m_Date.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		for (int d = 1; d <= 31; d++)
			m_DayCombo.addItem(d);
		String[] months = new DateFormatSymbols().getShortMonths();
		for (int m = 0; m < 12; m++)
			m_MonthCombo.addItem(months[m]);
		int year = m_Date.get(Calendar.YEAR);
		setYearRange(year, year);
		m_DayCombo.setVisible(bShowDay);
		m_MonthCombo.setVisible(bShowMonth);
		add(m_DayCombo);
		add(m_MonthCombo);
		add(m_YearCombo);
		m_DayCombo.addActionListener(e -> onComboChanged());
		m_MonthCombo.addActionListener(e -> onComboChanged());
		m_YearCombo.addActionListener(e -> onComboChanged());
		showDate();
	}

	/** Offers the years from first to last. */
	public void setYearRange(int first, int last) {
		m_bUpdating = true;
		m_YearCombo.removeAllItems();
		for (int y = first; y <= last; y++)
			m_YearCombo.addItem(y);
		m_bUpdating = false;
		showDate();
	}

	public Calendar getDate() {
		return (Calendar) m_Date.clone();
	}

	/** Shows the date (a year outside the range is added to it) and tells the listeners if it changed. */
	public void setDate(Calendar date) {
		int year = date.get(Calendar.YEAR);
		int first = m_YearCombo.getItemAt(0), last = m_YearCombo.getItemAt(m_YearCombo.getItemCount() - 1);
		if (year < first || year > last)
			setYearRange(Math.min(first, year), Math.max(last, year));
		changeDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	public void addDateChangedListener(DateChangedListener listener) {
		m_Listeners.add(listener);
	}

	public void removeDateChangedListener(DateChangedListener listener) {
		m_Listeners.remove(listener);
	}

	private void onComboChanged() {
		if (m_bUpdating || m_YearCombo.getSelectedItem() == null)
			return;
		changeDate((Integer) m_YearCombo.getSelectedItem(), m_MonthCombo.getSelectedIndex(), (Integer) m_DayCombo.getSelectedItem());
	}

	/** A day past the end of the month becomes the month's last day, e.g. 31 January to February gives 28 or 29. */
	private void changeDate(int year, int month, int day) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(year, month, 1);
		date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
		boolean bChanged = !date.equals(m_Date);
		m_Date = date;
		showDate();
		if (bChanged) {
			DateChangedEvent evt = new DateChangedEvent(this);
			for (DateChangedListener l : m_Listeners)
				l.dateChanged(evt);
		}
	}

	private void showDate() {
		m_bUpdating = true;
		m_DayCombo.setSelectedItem(m_Date.get(Calendar.DAY_OF_MONTH));
		m_MonthCombo.setSelectedIndex(m_Date.get(Calendar.MONTH));
		m_YearCombo.setSelectedItem(m_Date.get(Calendar.YEAR));
		m_bUpdating = false;
	}
}
