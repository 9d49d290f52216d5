package com.teltezo.wepointz.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for list rows.
 */
public class DateCalendar {
    // Formats epoch milliseconds with a SimpleDateFormat pattern in the device's time zone,
    // e.g. "MMM dd, yyyy hh:mm aa".
    public static String convertMillisToDateFormat(long millis, String dateFormat) {
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(new Date(millis));
    }
}
