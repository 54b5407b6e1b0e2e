/*
 * Converts between Date objects and timestamp strings of the form yyyy-MM-ddTHH:mm:ss.
 * convertToDate parses either the T-separated or the space-separated form and returns null on
 * failure. getTimeStampStringForCurrentTime builds such a string from the current time shifted by
 * the zone and DST offsets. isBefore compares the stored string with another one through
 * convertToDate.
 */
package com.pelvivio.aps.onsite.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocalRegistrationTimeStamp {
	
	private static final String TAG = LocalRegistrationTimeStamp.class.getSimpleName();
	
	private String timeStamp;
	
	private LocalRegistrationTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
		// Every "T" becomes a space, so the stored string already has the yyyy-MM-dd HH:mm:ss
		// shape that convertToDate parses.
		this.timeStamp = this.timeStamp.replaceAll("T", " ");
	}
	
	public static Date convertToDate(String timeStamp){
		Date parseDate = null;
		SimpleDateFormat timeStampsimpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", 
				Locale.getDefault());

		// Replacing "T" lets both the T-separated and the space-separated forms reach the same
		// pattern.
		timeStamp = timeStamp.replaceAll("T", " ");
		try {
			parseDate = timeStampsimpleDateFormat.parse(timeStamp);
		} catch (ParseException e) {
			Log.e(TAG, "Timestamp parse exception: " + e.getMessage());
			// A parse failure yields null rather than an exception, so callers must null-check.
			return null;
		}
		
		return parseDate;
	}
	
	public static LocalRegistrationTimeStamp fromString(String timeStampString) {
		return new LocalRegistrationTimeStamp(timeStampString);
	}
	
	public static String getTimeStampStringForCurrentTime(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", 
				Locale.getDefault());
		
		SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss", 
				Locale.getDefault());

		Calendar calendar = Calendar.getInstance();

		// Set the calendar to Universal Time (without any Time Zone/DST offset)
		int zoneOffSet = calendar.get(Calendar.ZONE_OFFSET);
		int dstOffSet = calendar.get(Calendar.DST_OFFSET);
		// Subtracting both offsets moves the clock fields to UTC, and the default-zone formatters
		// then print UTC digits; with a zone offset of 3600000 ms and no DST, the printed time is
		// one hour earlier.
		calendar.add(Calendar.MILLISECOND, -(zoneOffSet + dstOffSet));

		String timeStampDate = simpleDateFormat.format(calendar.getTime());
		String timeStampTime = localTimeFormat.format(calendar.getTime());
		// Date and time are joined with "T", which convertToDate and the constructor turn back
		// into a space.
		timeStampDate += "T" + timeStampTime;

		return timeStampDate;
	}
	
	/**
	 * Checks whether 'this' TimeStamp isBefore another TimeStamp.
	 * 
	 * @param timeStamp
	 */
	public boolean isBefore(String timeStamp) {
		Date currentDate = convertToDate(this.timeStamp);
		Date lastPostNotificationDate = convertToDate(timeStamp);
		// If either string fails to parse, the result is false instead of an error.
		if (lastPostNotificationDate == null || currentDate == null) {
			return false;
		}

		return currentDate.before(lastPostNotificationDate);
	}
}
