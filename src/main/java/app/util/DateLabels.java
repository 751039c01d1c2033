/*
 * Turns a timestamp into a coarse label relative to now: today, this week, this month, or
 * otherwise the year and month.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateLabels {

    public static String formatTimeLabel(long timestamp){
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timestamp);

        // Checks go from narrowest to widest, so a time in the current week but the previous month
        // still gets the week label.
        if(isSameDay(now, target)){
            return "今天";
        }

        if(isSameWeek(now,target)){
            return  "本周";
        }

        if(isSameMonth(now,target)){
            return "本月";
        }

        Date date = new Date(timestamp);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM");

        return dateFormat.format(date);
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1
                .get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) ? true
                : false;
    }

    public static boolean isSameMonth(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1
                .get(Calendar.MONTH) == c2.get(Calendar.MONTH)) ? true
                : false;
    }

    /**
     * Compares the week-based year, not the calendar year, so days late in one year that fall in
     * week 1 of the next still match that week.
     */
    public static boolean isSameWeek(Calendar c1, Calendar c2) {
        return (c1.getWeekYear() == c2.getWeekYear() && c1
                .get(Calendar.WEEK_OF_YEAR) == c2
                .get(Calendar.WEEK_OF_YEAR)) ? true : false;
    }

}
