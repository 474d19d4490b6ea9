/*
 * Date helpers built on Calendar and the platform's locale-aware formats.
 */
package core.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
	/** Whether both dates fall on the same day of the default time zone. */
	public static boolean isSameDay(Date first, Date second) {
		// Calendar.getInstance uses the default zone, so two instants can count as one day here
		// yet show different dates when the format methods are given another zone.
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		// Year and day of year are compared together, so January 1 of two different years never
		// match.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** The time of day in the user's time format. */
	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		// The pattern follows the user's 12- or 24-hour setting, and setting the zone shows the
		// time as it reads in that zone rather than the device's.
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/** The date in the user's date format. */
	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
