package com.fenvevo.merchant.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Times as the merchant backend reads them (ISO 8601). */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** [millis] as a UTC date and time, e.g. 2024-05-01T10:15:30Z. */
    public static String getGMTDateAndTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The device's offset from UTC, e.g. +01:00. */
    public static String getGMT() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** The local date and time now, with its offset. */
    public static String getCurrentDateAndTime() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(new Date());
    }
}
