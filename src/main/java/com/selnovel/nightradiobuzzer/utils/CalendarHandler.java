/*
 * Works out the next moment an alarm at a given hour and minute should fire. The three shorter
 * overloads all lead into the four-argument one, filling in 0 for "any day" and the current time
 * where they are not given. That method copies now, puts the alarm time on the copy and moves it
 * forward a day at a time until it is later than now and falls on a day marked in the bit-coded
 * days.
 */
package com.selnovel.nightradiobuzzer.utils;

import java.util.Calendar;

public class CalendarHandler
{

    /**
     * 
     * @param hour
     * @param minutes
     * 
     * @return Calendar with alarm time set that is in future according to
     *         current time
     */
    public static Calendar getNearestFutureCalendar(int hour, int minutes)
    {
        // With days 0 there is no day filter, so the result is later today or else the same time
        // tomorrow.
        return getNearestFutureCalendar(hour, minutes, 0);
    }

    /**
     * 
     * @param hour
     * @param minutes
     * @param now
     *              - reference now for counting days
     * 
     * @return Calendar with alarm time set that is in future according to now
     */
    public static Calendar getNearestFutureCalendar(int hour, int minutes, Calendar now)
    {
        return getNearestFutureCalendar(hour, minutes, 0, now);
    }

    /**
     * 
     * @param hour
     * @param minutes
     * @param days
     *              - bit coded days
     * 
     * @return Calendar with alarm time set and days counted according to
     *         current time
     */
    public static Calendar getNearestFutureCalendar(int hour, int minutes, int days)
    {
        // Calendar.getInstance() gives the current time in the default time zone and locale, so
        // the day search starts from the real present.
        return getNearestFutureCalendar(hour, minutes, days, Calendar.getInstance());
    }

    /**
     * 
     * @param hour
     * @param minutes
     * @param days
     *              - bit coded days
     * @param now
     *              - reference now for counting days
     * 
     * @return Calendar with alarm time set to the nearest future moment on a
     *         marked day (any day if days is 0)
     */
    public static Calendar getNearestFutureCalendar(int hour, int minutes, int days, Calendar now)
    {
        /* just for sure... */
        now.set(Calendar.SECOND, 0);
        // sDays is read at indexes 0 (Sunday) to 6, the same scale as todayIndex, and an entry of
        // 1 counts as a marked day.
        short[] sDays = MainUtils.convertNumberToDays(days);

        /* Calculated calendar */
        Calendar c = (Calendar) now.clone();
        /* first day is sunday (1) */
        int todayIndex = now.get(Calendar.DAY_OF_WEEK) - 1;

        /* Reset time fields */
        c.set(Calendar.AM_PM, 0);
        // With AM_PM at 0, a 24-hour value such as 14 in HOUR resolves leniently to 14:00, so hour
        // is expected in the range 0 to 23.
        c.set(Calendar.HOUR, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);

        /*
         * Today is kept only if the time is after now and today is marked,
         * otherwise move day by day until a marked day (or any day if
         * days==0) in the future is found
         */
        if (c.getTimeInMillis() <= now.getTimeInMillis() || sDays[todayIndex] != 1)
        {
            /* i is targetDay */
            for (int i = todayIndex; i < 8; i++)
            {
                // i always matches the weekday of c, so after Saturday (6) it wraps back to Sunday
                // (0) and the search continues into the next week.
                if (i == 7)
                {
                    i = 0;
                }

                if (days == 0 || sDays[i] == 1)
                {
                    // This check also covers a marked today whose time has already passed: c is
                    // not later than now, so a day is added before the next test.
                    if (c.getTimeInMillis() > now.getTimeInMillis())
                    {
                        return c;
                    }
                }

                // Example: now is Wednesday 10:00 (index 3) and the alarm is 7:00 on Mondays only;
                // Wednesday's time has passed, Thursday to Sunday are unmarked, and Monday 7:00 is
                // returned.
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // Reached only when today is marked and today's alarm time is still ahead of now.
        return c;
    }

}
