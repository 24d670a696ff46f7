package com.talvolin.completeviewnvr.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

	/**
	 * Constructs a calendar object from a date time stamp
	 * @param dateTimestamp String should be of the form yyyy-MM-ddTHH:mm:ss
	 * @return the calendar object for the timestamp
	 */
	public static Calendar getCalendarFromDateTimestamp(String dateTimestamp) {
		// Digits are read at fixed offsets 0-3, 5-6, 8-9, 11-12 and 14-15, and at 17-18.
		// Separators are not checked, and anything past position 19, such as a trailing Z, is
		// ignored.
		int year = Integer.parseInt(dateTimestamp.substring(0, 4));
		int month = Integer.parseInt(dateTimestamp.substring(5, 7));
		int day = Integer.parseInt(dateTimestamp.substring(8, 10));
		
		int hour = Integer.parseInt(dateTimestamp.substring(11, 13));
		int minute = Integer.parseInt(dateTimestamp.substring(14, 16));
		int second = Integer.parseInt(dateTimestamp.substring(17, 19));
		
		// Calendar months are zero-based. The result uses the default time zone.
		return new GregorianCalendar(year, month - 1, day, hour, minute, second);
	}

	/**
	 * SimpleDateFormat keeps state while formatting, so these shared instances should be used from
	 * one thread at a time.
	 */
	public static final SimpleDateFormat UTCDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat UTCTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	
	/**
	 * Gets a date timestamp of the form yyyy-MM-ddTHH:mm:ssZ from a calendar object.
	 * @param calendar the calendar object to parse
	 * @return the corresponding date timestamp for the calendar object
	 */
	public static String getDateTimestampFromCalendar(Calendar calendar) {
		return UTCDateFormat.format(calendar.getTime()) + 'T' + UTCTimeFormat.format(calendar.getTime()) + 'Z';
		
	}
	
	/**
	 * Returns the number of seconds between two Calendar objects
	 * @param start the start time
	 * @param end the end time
	 * @return the time difference, in seconds
	 */
	public static int getSecondsBetweenCalendars(Calendar start, Calendar end) {
		
		// Truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1. The result is negative
		// when end is before start.
		return (int)((end.getTimeInMillis() - start.getTimeInMillis()) / 1000);
		
	}
	
	public static void convertCalendarToUTC(Calendar calendar) {
		// Converts a Calendar into UTC by subtracting the default time zone's offset
		
		TimeZone tz = TimeZone.getDefault();
		// Takes the offset at that instant, so daylight saving is included. For example, an offset
		// of +2h moves the time back two hours.
		int timeOffset = tz.getOffset(calendar.getTimeInMillis());
		calendar.add(GregorianCalendar.MILLISECOND, -timeOffset);
	}
}
