/*
 * Turns a "MM/dd/yy" date string into display pieces: the day of month as a bare number, and the
 * month and weekday names looked up as Android string resources. Each method parses with the
 * shared decoder and formats one field in US English. For month and weekday it then builds a
 * resource name from the lowercased short name, so the shown text comes from resources rather than
 * from the formatter's locale. A string that fails to parse is logged and yields null.
 */
package com.pelvivio.aps.onsite.util;

import com.pelvivio.aps.onsite.OnSiteApplication;

import app.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * @summary: Root event date formatter
 * @description: This class will format the date to the
 * locale specific format.
 *
 */
public class RootEventDateFormatter implements java.io.Serializable {
    /**
     * Shared static formatters. Parsing is lenient by default, so out-of-range fields roll over
     * into the next month or year instead of throwing.
     */
    private static final SimpleDateFormat decoder = new SimpleDateFormat("MM/dd/yy");
    /**
     * The US locale keeps the short names in English so they match the resource names built below.
     */
    private static final SimpleDateFormat encoderWeekday = new SimpleDateFormat("E", Locale.US);
    private static final SimpleDateFormat encoderMonth = new SimpleDateFormat("MMM", Locale.US);
    private static final SimpleDateFormat encoderDay = new SimpleDateFormat("d", Locale.US);
    private final static String TAG = RootEventDateFormatter.class.getSimpleName();
    public String getFormattedDay(String date) {
        try {
            Date convertedDate = decoder.parse(date);
            // Pattern "d" drops leading zeros, so a day part of 07 comes back as "7".
            return encoderDay.format(convertedDate);
        } catch (ParseException e) {
            Logger.debug(getClass(), TAG + " date string to date failed:" + date);
            return null;
        }
    }

    public String getFormattedMonth(String date) {
        try {
            Date convertedDate = decoder.parse(date);
            final GregorianCalendar eventDateCalendar = new GregorianCalendar();
            eventDateCalendar.setTime(convertedDate);
            final String encodeMonth = encoderMonth.format(convertedDate);
            // A month part of 03 formats as "Mar", which gives the resource name
            // event_date_month_mar.
            String dateResourceId = "event_date_month_" + encodeMonth.toLowerCase();
            int resourceID = OnSiteApplication.getInstance().getResources().getIdentifier(dateResourceId, "string",
                    OnSiteApplication.getInstance().getPackageName());

            return OnSiteApplication.getInstance().getResources().getString(resourceID);
        } catch (ParseException e) {
            Logger.debug(getClass(), TAG + " date string to date failed:" + date);
            return null;
        }
    }

    public String getFormattedWeekday(String date) {
        try {
            Date convertedDate = decoder.parse(date);
            final GregorianCalendar eventDateCalendar = new GregorianCalendar();
            eventDateCalendar.setTime(convertedDate);
            final String encodeMonth = encoderWeekday.format(convertedDate);
            // Weekdays follow the same scheme: a Thursday gives event_date_week_thu.
            String dateResourceId = "event_date_week_" + encodeMonth.toLowerCase();
            int resourceID = OnSiteApplication.getInstance().getResources().getIdentifier(dateResourceId, "string",
                    OnSiteApplication.getInstance().getPackageName());

            return OnSiteApplication.getInstance().getResources().getString(resourceID);
        } catch (ParseException e) {
            Logger.debug(getClass(), TAG + " date string to date failed:" + date);
            return null;
        }
    }

}
