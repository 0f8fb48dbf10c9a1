// Stand-in for betterpickers' com.codetroopers.betterpickers.calendardatepicker.MonthAdapter: the
// served 3.1.0 is built on the pre-AndroidX support library, which is not served, so it cannot
// load. Only its CalendarDay, the date the callers give as the picker's range, is needed.
package com.codetroopers.betterpickers.calendardatepicker;

public abstract class MonthAdapter {

    private MonthAdapter() {
    }

    /** A day: year, month (0-11, as java.util.Calendar counts) and day of month. */
    public static class CalendarDay {

        final int year;
        final int month;
        final int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }
}
