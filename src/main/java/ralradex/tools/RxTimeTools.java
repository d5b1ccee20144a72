/*
 * Converts between Calendar or LocalDate values and packed ints, with dates as yyyyMMdd and times
 * as HHmmss, and formats those ints or the current moment as text. Packing multiplies each field
 * into its decimal place, and unpacking takes the fields back out with / and %. Methods without an
 * argument read the system clock in the default time zone, and each call reads it on its own.
 */
package ralradex.tools;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/** Dates as yyyyMMdd ints and times as HHmmss ints, the forms the database keeps. */
public class RxTimeTools {

	public static int getDateInt(Calendar cal) {
		// Calendar.MONTH counts from 0, hence the +1; year, then month, then day in the digits
		// makes the ints sort in date order.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	public static int getTimeInt(Calendar cal) {
		// HOUR_OF_DAY runs 0–23; 09:30:05 packs as 9*10000 + 30*100 + 5 = 93005, so the int has no
		// leading zero.
		return cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
	}

	public static int getDateInt() {
		return getDateInt(Calendar.getInstance());
	}

	/** The date the given number of days ago. */
	public static int getDateInt(int daysBack) {
		Calendar cal = Calendar.getInstance();
		// A negative add rolls month and year back when the day count crosses them; daysBack 0
		// gives today.
		cal.add(Calendar.DAY_OF_MONTH, -daysBack);
		return getDateInt(cal);
	}

	public static int getTimeInt() {
		return getTimeInt(Calendar.getInstance());
	}

	public static RxDateTime getRxDateTime() {
		// One Calendar read feeds the date, the time and the millis, so all three describe the
		// same instant.
		Calendar cal = Calendar.getInstance();
		RxDateTime dateTime = new RxDateTime(getDateInt(cal), getTimeInt(cal));
		dateTime.m_Millis = cal.getTimeInMillis();
		return dateTime;
	}

	public static Calendar getCalendar(int date) {
		Calendar cal = Calendar.getInstance();
		// clear drops the current time of day, so the result is midnight of the date rather than
		// the date at the current hour.
		cal.clear();
		cal.set(date / 10000, (date / 100) % 100 - 1, date % 100);
		return cal;
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Days from date1 to date2. */
	public static int getDateDiff(int date1, int date2) {
		// The result is negative when date2 lies before date1; LocalDate.of throws a
		// DateTimeException for an int that is no real date, such as 0.
		return (int) ChronoUnit.DAYS.between(toLocalDate(date1), toLocalDate(date2));
	}

	/** Full years from the birth date to today. */
	public static int getAge(int dateOfBirth) {
		// YEARS.between counts only completed years, so the age goes up on the birthday itself.
		return (int) ChronoUnit.YEARS.between(toLocalDate(dateOfBirth), LocalDate.now());
	}

	public static String formatDate(int date) {
		// 0 or a negative value means no date and shows as an empty string.
		if (date <= 0)
			return "";
		return String.format("%02d.%02d.%04d", date % 100, (date / 100) % 100, date / 10000);
	}

	public static String formatTimeWithSecs(int time) {
		// 93005 gives "09:30:05", because the format's zero padding restores the leading zero the
		// int lacks.
		return String.format("%02d:%02d:%02d", time / 10000, (time / 100) % 100, time % 100);
	}

	public static String formatISO8601Date(int date) {
		return String.format("%04d-%02d-%02d", date / 10000, (date / 100) % 100, date % 100);
	}

	public static String getISO8601DateTime() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
	}

	public static String getDateString() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String getTimeString() {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	/** A time stamp usable in file names. */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	public static String getDateTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static LocalDate toLocalDate(int date) {
		return LocalDate.of(date / 10000, (date / 100) % 100, date % 100);
	}
}
