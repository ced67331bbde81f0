package com.beldero.hear.lib.util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time-related utilities
 */
public final class TimeUtil {
    /* log tag */
    private static final String LOG_TAG = "TimeUtil";

    /**
     * Print time-related log
     * @param line log content
     */
    @SuppressWarnings("SameParameterValue")
    private static void log(final String line) {
        Logger.log(LOG_TAG, line);
    }

    /**
     * @return current time in milliseconds
     */
    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @param timeMillis time in milliseconds
     * @return calendar instance at the given time
     */
    @SuppressWarnings({"unused"})
    public static Calendar getCalendar(final long timeMillis) {
        // Zone and locale are read on every call, so a change to the device defaults applies to
        // the next calendar returned.
        final Locale locale = Locale.getDefault();
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), locale);
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }

    /**
     * @param duration sleep duration in milliseconds
     */
    public static void sleep(final int duration) {
        //discard non-positive value
        if (duration < 1) {
            // A zero or negative duration returns at once without touching the thread.
            return;
        }
        try {
            Thread.sleep(duration);
        } catch (final InterruptedException e) {
            // An interrupt ends the sleep early. Thread.sleep clears the interrupt flag when it
            // throws, so it is set again for the caller to see.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
