/*
 * Turns a Calendar into compact numeric keys wrapped by AmountWriter's factory, and reports the
 * calendar's time zone offset in seconds.
 */
package app.cardpayment;

import card.reader.AmountWriter;

import java.util.Calendar;

public final class CalendarUtilsKt {
    // Encodes the time of day as HHMMSS
    public static final AmountWriter toTimeKey(Calendar calendar) {
        // For 14:05:09 this gives 14*10000 + 5*100 + 9 = 140509; the 10000L literal keeps the sum
        // in long arithmetic.
        long timeKey = calendar.get(Calendar.HOUR_OF_DAY) * 10000L + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
        return AmountWriter.FACTORY.create(timeKey);
    }

    public static final long getUtcOffsetSeconds(Calendar calendar) {
        // The offset is taken at the calendar's own instant, so daylight time counts; an offset of
        // 19800000 ms becomes 19800 seconds.
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000L;
    }

    // Encodes the date as YYMMDD
    public static final AmountWriter toDateKey(Calendar calendar) {
        // Calendar.MONTH is zero-based, hence the +1, so month index 11 becomes 12; year % 100
        // keeps only the last two digits.
        long timeKey = calendar.get(Calendar.YEAR) % 100 * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        return AmountWriter.FACTORY.create(timeKey);
    }
}
