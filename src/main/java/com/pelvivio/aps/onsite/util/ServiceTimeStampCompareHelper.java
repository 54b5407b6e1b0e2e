/*
 * Compares two service timestamps of the form yyyy-MM-dd HH:mm:ss.SSS and reports whether the
 * first is strictly earlier.
 */
package com.pelvivio.aps.onsite.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceTimeStampCompareHelper {

    private final static String TAG = LocalRegistrationTimeStamp.class.getSimpleName();

    private static Date convertToDate( String timeStamp ) {

        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        // A new formatter is made on each call, so this static helper keeps no shared formatter
        // state.
        SimpleDateFormat sdf = new SimpleDateFormat( pattern, Locale.getDefault() );

        try {
            return sdf.parse( timeStamp );
        } catch ( ParseException pe ) {
            Log.e( TAG, "Timestamp parse exception: " + pe.getMessage() );
            return null;
        }
    }

    public static boolean isFirstTimeBeforeSecondTime( String firstTime, String secondTime ) {

        Date firstTimeStamp = convertToDate( firstTime );

        Date secondTimeStamp = convertToDate( secondTime );

        // An input on either side that fails to parse gives false, and so do two equal times.
        if ( firstTimeStamp != null && secondTimeStamp != null )
            return firstTimeStamp.before( secondTimeStamp );
        else
            return false;
    }

}
