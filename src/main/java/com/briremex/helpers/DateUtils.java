/*
 * Reads the current time and converts calendar fields to epoch milliseconds through Calendar in
 * the device's default time zone; the Italian locale sets calendar rules, not the zone.
 */
package com.briremex.helpers;

import java.util.Calendar;
import java.util.Locale;

public class DateUtils {
	
	/**
	 * Restituisce la data odierna
	 */
	public static String getCurrentDate() {
		Calendar mCurrentCalendar = Calendar.getInstance(Locale.ITALY);
		// Builds day-month-year hour:minute, with each field except the year passed through
		// StringUtils.fillZero at width 2. MONTH is zero-based, so index 2 prints as month 03.
		return StringUtils.fillZero(Integer.toString(mCurrentCalendar.get(Calendar.DATE)),2)+"-"+StringUtils.fillZero(Integer.toString(mCurrentCalendar.get(Calendar.MONTH) + 1),2)+"-"+Integer.toString(mCurrentCalendar.get(Calendar.YEAR))+" "+StringUtils.fillZero(Integer.toString(mCurrentCalendar.get(Calendar.HOUR_OF_DAY)),2)+":"+StringUtils.fillZero(Integer.toString(mCurrentCalendar.get(Calendar.MINUTE)),2);
	}
	
	/**
	 * Ottiene la data odierna in millisecondi
	 */
	public static long getCurrentMillisecond() {
		Calendar mCalendar = Calendar.getInstance(Locale.ITALY);
		return mCalendar.getTimeInMillis();
	}
	
	/**
	 * Ottiene la data in millisecondi
	 * @param day
	 * @param month
	 * @param year
	 * @param hours
	 * @param minutes
	 */
	public static long getMillisecond(String day, String month, String year, String hours, String minutes) {
		Calendar mCalendar = Calendar.getInstance(Locale.ITALY);
		
		if ((hours == null) && (minutes == null)) {
			// With both time parts null, only the date is set and the hour, minute and seconds
			// keep the current time's values. If just one of them is null, parseInt throws
			// NumberFormatException.
			mCalendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
		} else {
			mCalendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hours), Integer.parseInt(minutes));
		}
		
		return mCalendar.getTimeInMillis();
	}
	
}
