/*
 * Both public methods call format. It compares the date first with today's calendar and then with
 * the same calendar moved back one day. Patterns use the default locale.
 */
package app.util2;

import android.content.Context;

import com.openvox.voxcon.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Short date labels for list rows, relative to today.
 */
public class DateFormatter {

    /**
     * Today gives the time ("14:05"), yesterday the word for it, this year "MM-dd", older dates
     * "yyyy-MM-dd".
     */
    public static String formatSmartDate(Date date, Context context) {
        return format(date, context, false);
    }

    /**
     * As formatSmartDate, with the time after any label but today's ("MM-dd 14:05").
     */
    public static String formatSmartDateTime(Date date, Context context) {
        return format(date, context, true);
    }

    private static String format(Date date, Context context, boolean withTime) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        int thisYear = today.get(Calendar.YEAR);
        String time = new SimpleDateFormat("HH:mm").format(date);
        if (DateBase.isSameDay(day, today)) {
            return time;
        }
        // add carries across year ends, so on 1 January yesterday is 31 December of the year
        // before.
        today.add(Calendar.DAY_OF_YEAR, -1);
        String label;
        if (DateBase.isSameDay(day, today)) {
            label = context.getString(R.string.date_yesterday);
        } else if (day.get(Calendar.YEAR) == thisYear) {
            label = new SimpleDateFormat("MM-dd").format(date);
        } else {
            label = new SimpleDateFormat("yyyy-MM-dd").format(date);
        }
        return withTime ? label + " " + time : label;
    }
}
