/*
 * Plain JUnit checks of DateLabels. formatTimeLabel turns a timestamp into a today label or a
 * year/month label. The isSame helpers compare two Calendars by day, week and month, including
 * across a change of year.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

public class DateLabelsTest {

    /**
     * Noon on the given day in a US-locale calendar, whose weeks start on Sunday. clear comes
     * first so the seconds and milliseconds of the current time are dropped.
     */
    static Calendar day(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.clear();
        calendar.set(year, month, dayOfMonth, 12, 0);
        return calendar;
    }

    @Test
    public void labelsTodayAndOlderMonths() {
        // The current moment gets the today label.
        assertEquals("今天", DateLabels.formatTimeLabel(System.currentTimeMillis()));
        Calendar old = Calendar.getInstance();
        old.clear();
        // Default locale and zone are acceptable here, because noon on the 15th is far from any
        // month boundary.
        old.set(2001, Calendar.JUNE, 15, 12, 0);
        // An older month shows as a four-digit year, a slash and a two-digit month.
        assertEquals("2001/06", DateLabels.formatTimeLabel(old.getTimeInMillis()));
    }

    @Test
    public void weeksAcrossNewYear() {
        // Tuesday 31 December 2024 and Wednesday 1 January 2025 share a Sunday-first week
        assertTrue(DateLabels.isSameWeek(day(2024, Calendar.DECEMBER, 31), day(2025, Calendar.JANUARY, 1)));
        // the first week of 2024 is not the week of 31 December 2024, which counts as week 1 too
        assertFalse(DateLabels.isSameWeek(day(2024, Calendar.JANUARY, 3), day(2024, Calendar.DECEMBER, 31)));
        // Saturday 28 and Sunday 29 December 2024 fall on either side of a Sunday week start.
        assertFalse(DateLabels.isSameWeek(day(2024, Calendar.DECEMBER, 28), day(2024, Calendar.DECEMBER, 29)));
    }

    @Test
    public void daysAndMonths() {
        assertTrue(DateLabels.isSameDay(day(2024, Calendar.MARCH, 5), day(2024, Calendar.MARCH, 5)));
        // The same month and day a year apart is not the same day, so the year is compared too.
        assertFalse(DateLabels.isSameDay(day(2024, Calendar.MARCH, 5), day(2025, Calendar.MARCH, 5)));
        assertTrue(DateLabels.isSameMonth(day(2024, Calendar.MARCH, 1), day(2024, Calendar.MARCH, 31)));
        // The same month in different years is not the same month either.
        assertFalse(DateLabels.isSameMonth(day(2024, Calendar.MARCH, 1), day(2025, Calendar.MARCH, 1)));
    }
}
