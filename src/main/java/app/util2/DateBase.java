/*
 * Two calendars fall on the same day when both the year and the day of the year match, each read
 * in its own calendar's time zone.
 */
package app.util2;

import java.util.Calendar;

/**
 * Calendar comparisons.
 */
public class DateBase {
    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
