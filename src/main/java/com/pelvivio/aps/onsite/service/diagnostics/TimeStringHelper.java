package com.pelvivio.aps.onsite.service.diagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current time for the names of diagnostic files and upload folders.
 */
public class TimeStringHelper {

    public static String getTimeString(SimpleDateFormat format) {
        return format.format(new Date());
    }
}
