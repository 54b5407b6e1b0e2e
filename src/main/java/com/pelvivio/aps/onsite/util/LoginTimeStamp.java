package com.pelvivio.aps.onsite.util;

import java.util.Date;

/**
 * Timestamp used to track the last successful login time. This is used to decide whether credentials are stale and a new login is required.
 *
 */
public class LoginTimeStamp {
	
	/**
	 * 45 days is 3,888,000,000 ms, which exceeds the int range. The leading 1000l keeps the whole
	 * product in long arithmetic.
	 */
	public final static long MillisecondsFor45Days = 1000l * 60 * 60 * 24 * 45;
	
	private String timeStamp;
	
	private LoginTimeStamp(String timeStampString) {
		this.timeStamp = timeStampString;
	}
	
	public static LoginTimeStamp fromString(String timeStampString) {
		return new LoginTimeStamp(timeStampString);
	}
	
	public static String getTimeStampString(){
		return LocalRegistrationTimeStamp.getTimeStampStringForCurrentTime();
	}
	
	/**
	 * This method returns true if the given login timestamp is older than 45 days, false otherwise.
	 *
	 * @return False if the login timestamp is in the future. Otherwise, true if older than 45 days, false if newer than 45 days.
	 */
	public boolean isExpired(){
		Date oldDate = LocalRegistrationTimeStamp.convertToDate(timeStamp);
		// An unparseable timestamp is treated as not expired.
		if (oldDate == null)
			return false;
		long currentTimeMillis = System.currentTimeMillis();
		long oldDateAsLong = oldDate.getTime();
		
		// Strictly greater than 45 days. A future timestamp gives a negative difference, so the
		// result is false.
		boolean returnVal = currentTimeMillis - oldDateAsLong > MillisecondsFor45Days;
		
		return returnVal;
	}
}
