package app.util2;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Short date labels for list rows, relative to today.
 */
public class DateFormatter {

    /**
     * Today gives the time only; another day of this year its day and month with the time; an
     * older date also its year. The formats follow the device's locale and 12/24-hour setting.
     */
    public static String formatSmartDateTime(Date date, Context context) {
        long time = date.getTime();
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!DateUtils.isToday(time)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }
}
