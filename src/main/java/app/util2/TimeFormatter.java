/*
 * Formats second counts as clock strings or word phrases, and dates as times of day, using static
 * formatters that applyPatterns replaces with layouts chosen by key. The static block registers
 * two time layouts and four date layouts, and starts with HH:mm:ss, HH:mm and MM/dd formatters.
 * Word output and the asap text come from a StringResolver that must be set first. Pattern changes
 * and the time and date-time methods lock the class; day comparison locks the shared Calendar.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TimeFormatter {
    /**
     * One mutable Calendar shared by all callers; isDifferentDay locks on it because its
     * set-then-get sequence would mix up values across threads.
     */
    private static final Calendar calendar = Calendar.getInstance();
    static HashMap<String, TimeFormatPattern> patternsByKey = new HashMap<>();
    static HashMap<String, DateFormatPattern> datePatternsByKey = new HashMap<>();
    public static TimeFormatPattern currentTimePattern;
    public static DateFormatPattern currentDatePattern;
    static SimpleDateFormat shortTimeFormat;
    static SimpleDateFormat timeFormat;
    static SimpleDateFormat dateFormat;
    /**
     * Must be set through setStringResolver before formatDateTime gets zero or formatDurationWords
     * is called, since both call it directly.
     */
    private static StringResolver stringResolver;

    static {
        // The 24H entry keeps TimeFormatPattern's defaults, HH:mm:ss and HH:mm.
        TimeFormatPattern longFormat_H24 = new TimeFormatPattern();
        patternsByKey.put("24H", longFormat_H24);

        TimeFormatPattern longFormat_H12 = new TimeFormatPattern();
        longFormat_H12.longTimePattern = "hh:mm:ss a";
        longFormat_H12.shortTimePattern = "hh:mm a";
        patternsByKey.put("12H", longFormat_H12);

        // Lookup keys are exact, case-sensitive strings such as dd/mm/yyyy, while the
        // SimpleDateFormat patterns use uppercase MM for month.
        DateFormatPattern dateFormat_ddmmyyyy = new DateFormatPattern();
        dateFormat_ddmmyyyy.fullDatePattern = "dd/MM/yyyy";
        dateFormat_ddmmyyyy.shortDatePattern = "dd/MM";
        datePatternsByKey.put("dd/mm/yyyy", dateFormat_ddmmyyyy);

        DateFormatPattern dateFormat_mmddyyyy = new DateFormatPattern();
        dateFormat_mmddyyyy.fullDatePattern = "MM/dd/yyyy";
        dateFormat_mmddyyyy.shortDatePattern = "MM/dd";
        datePatternsByKey.put("mm/dd/yyyy", dateFormat_mmddyyyy);

        DateFormatPattern dateFormat_dotDash = new DateFormatPattern();
        dateFormat_dotDash.fullDatePattern = "dd.MM.yyyy";
        dateFormat_dotDash.shortDatePattern = "dd.MM";
        datePatternsByKey.put("dd.mm.yyyy", dateFormat_dotDash);

        DateFormatPattern dateFormat_isoFormat = new DateFormatPattern();
        dateFormat_isoFormat.fullDatePattern = "yyyy-MM-dd";
        dateFormat_isoFormat.shortDatePattern = "MM-dd";
        datePatternsByKey.put("yyyy-mm-dd", dateFormat_isoFormat);

        // State before any applyPatterns call: default pattern objects, 24-hour time formatters
        // and a month-first short date formatter.
        currentTimePattern = new TimeFormatPattern();
        currentDatePattern = new DateFormatPattern();
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        shortTimeFormat = new SimpleDateFormat("HH:mm");
        dateFormat = new SimpleDateFormat("MM/dd");
    }

    public static String formatHourMinute(int secondsInput) {
        // Leftover seconds are dropped and hours do not wrap at 24, so 3725 gives 01:02 and 90000
        // gives 25:00.
        int minutesInput = secondsInput / 60;
        int hoursInput = minutesInput / 60;
        minutesInput = minutesInput % 60;
        String hours;
        // Values below 10 get a leading zero; larger ones print in full, so 100 hours gives 100.
        if (hoursInput < 10) {
            hours = "0" + hoursInput;
        } else
            hours = String.valueOf(hoursInput);
        String minutes;
        if (minutesInput < 10) {
            minutes = "0" + minutesInput;
        } else
            minutes = String.valueOf(minutesInput);
        return String.format("%s:%s", hours, minutes);
    }

    public static String formatDurationClock(int secondsInput) {
        // Hours appear only when there is at least one, so 3725 gives 01:02:05 and 125 gives
        // 02:05, with minutes still zero-padded.
        int minutesInput = secondsInput / 60;
        int hoursInput = minutesInput / 60;
        minutesInput = minutesInput % 60;
        int secondsInputLeft = secondsInput % 60;
        String hours;
        if (hoursInput < 10) {
            hours = "0" + hoursInput;
        } else
            hours = String.valueOf(hoursInput);
        String minutes;
        if (minutesInput < 10) {
            minutes = "0" + minutesInput;
        } else
            minutes = String.valueOf(minutesInput);
        String seconds;
        if (secondsInputLeft < 10) {
            seconds = "0" + secondsInputLeft;
        } else
            seconds = String.valueOf(secondsInputLeft);
        if (hoursInput > 0)
            return String.format("%s:%s:%s", hours, minutes, seconds);
        else
            return String.format("%s:%s", minutes, seconds);

    }

    public static String formatClockHms(int secondsInput) {
        // Same split as formatDurationClock, but always with three parts, so 125 gives 00:02:05.
        int minutesInput = secondsInput / 60;
        int hoursInput = minutesInput / 60;
        minutesInput = minutesInput % 60;
        int secondsInputLeft = secondsInput % 60;
        String hours;
        if (hoursInput < 10) {
            hours = "0" + hoursInput;
        } else
            hours = String.valueOf(hoursInput);
        String minutes;
        if (minutesInput < 10) {
            minutes = "0" + minutesInput;
        } else
            minutes = String.valueOf(minutesInput);
        String seconds;
        if (secondsInputLeft < 10) {
            seconds = "0" + secondsInputLeft;
        } else
            seconds = String.valueOf(secondsInputLeft);
        return String.format("%s:%s:%s", hours, minutes, seconds);
    }

    public static String formatDurationShort(int secondsInput) {
        // Seconds are cut off and nothing is padded, so 3725 gives 1h 2min and 59 gives 0min.
        int minutesInput = secondsInput / 60;
        int hoursInput = minutesInput / 60;
        minutesInput = minutesInput % 60;
        if (hoursInput > 0)
            return String.format("%dh %dmin", hoursInput, minutesInput);
        else
            return String.format("%dmin", minutesInput);
    }

    public static String formatDurationCompact(int secondsInput) {
        // Detail depends on size: 3725 gives 1h 2m, 725 gives 12m, 125 gives 2m 5s and 45 gives
        // 45s, so seconds show only below ten minutes.
        int minutesInput = secondsInput / 60;
        int hoursInput = minutesInput / 60;
        minutesInput = minutesInput % 60;
        int secondsInputLeft = secondsInput % 60;
        if (hoursInput > 0)
            return String.format("%dh %dm", hoursInput, minutesInput);
        else if (minutesInput > 9)
            return String.format("%dm", minutesInput);
        else if (minutesInput > 0)
            return String.format("%dm %ds", minutesInput, secondsInputLeft);
        else
            return String.format("%ds", secondsInputLeft);

    }

    public synchronized static String formatShortTime(Date date) {
        // The class lock keeps applyPatterns from swapping the field mid-call, and the inner lock
        // guards the SimpleDateFormat instance, which does not support concurrent use.
        synchronized (shortTimeFormat) {
            return shortTimeFormat.format(date);
        }
    }

    public synchronized static String formatTime(Date date) {
        synchronized (timeFormat) {
            return timeFormat.format(date);
        }
    }

    public synchronized static void applyPatterns(String dateFormatKey, String timeFormatKey) {
        // A null or unknown key finds no entry and falls back to a fresh default pattern: 24-hour
        // time here and dd/MM dates below.
        currentTimePattern = patternsByKey.get(timeFormatKey);
        currentTimePattern = currentTimePattern == null ? new TimeFormatPattern() : currentTimePattern;
        timeFormat = new SimpleDateFormat(currentTimePattern.longTimePattern);
        shortTimeFormat = new SimpleDateFormat(currentTimePattern.shortTimePattern);

        currentDatePattern = datePatternsByKey.get(dateFormatKey);
        currentDatePattern = currentDatePattern == null ? new DateFormatPattern() : currentDatePattern;
        // Only the short date layout builds a formatter; the full layout can be read only through
        // the public currentDatePattern.
        dateFormat = new SimpleDateFormat(currentDatePattern.shortDatePattern);
    }

    public static void setStringResolver(TimeFormatter.StringResolver resolver) {
        TimeFormatter.stringResolver = resolver;
    }

    public static boolean isDifferentDay(long timeMs1, long timeMs2) {
        // Day and year are compared in the Calendar's time zone, so 23:59 and 00:01 on the next
        // day count as different days even though they are two minutes apart; the year check is
        // needed because day-of-year numbers repeat each year.
        synchronized (calendar) {
            calendar.setTimeInMillis(timeMs1);
            int day1 = calendar.get(Calendar.DAY_OF_YEAR);
            int year1 = calendar.get(Calendar.YEAR);
            calendar.setTimeInMillis(timeMs2);
            int day2 = calendar.get(Calendar.DAY_OF_YEAR);
            int year2 = calendar.get(Calendar.YEAR);
            return day1 != day2 || year1 != year2;
        }
    }

    public synchronized static String formatDateTime(long timeMs) {
        // Zero is not formatted as a time; it returns the resolver's asap text.
        if (timeMs == 0) {
            return stringResolver.resolve(StringResolver.TimeString.asap);
        }

        // A time on the current day shows only the short time; any other day gets the short date,
        // a space, then the short time.
        boolean differentDays = isDifferentDay(timeMs, System.currentTimeMillis());
        Date date = new Date(timeMs);
        if (differentDays)
            return dateFormat.format(date) + " " + shortTimeFormat.format(date);
        else
            return shortTimeFormat.format(date);
    }

    public static String formatDurationWords(int secondsInput) {
        // Hours come first, then minutes, each followed by singular or plural text from the
        // resolver. Zero minutes are left out unless there are no hours, so 3600 gives 1 with
        // hour_long text, 7320 gives 2 hours_long and 2 minutes_long, and 30 gives 0 with
        // minute_long text.
        int minutesInput = secondsInput / 60;
        int hoursInput = minutesInput / 60;
        minutesInput = minutesInput % 60;
        String s = "";
        if (hoursInput > 0)
            s += String.format("%d %s", hoursInput, stringResolver.resolve((hoursInput > 1) ? StringResolver.TimeString.hours_long : StringResolver.TimeString.hour_long));
        // The separating space is added only when both parts appear.
        if (minutesInput > 0 && hoursInput > 0)
            s += " ";
        if (minutesInput > 0 || hoursInput == 0)
            s += String.format("%d %s", minutesInput,
                    stringResolver.resolve((minutesInput > 1) ? StringResolver.TimeString.minutes_long : StringResolver.TimeString.minute_long));
        return s;
    }

    public static String[] formatDurationsWords(int[] secondsInput, int scale) {
        String[] ret = new String[secondsInput.length];
        for (int i = 0; i < secondsInput.length; i++) {
            // Each value is multiplied by scale first, so scale 60 treats inputs as minutes and 90
            // becomes 5400 seconds, or 1 hour 30 minutes; products beyond the int range overflow.
            ret[i] = formatDurationWords(secondsInput[i] * scale);
        }
        return ret;
    }

    /**
     * Defaults are the 24-hour layouts; the fields are package-private, so only this package can
     * change them.
     */
    public static class TimeFormatPattern {
        String longTimePattern = "HH:mm:ss";
        String shortTimePattern = "HH:mm";
    }

    /**
     * Day-first defaults, which applyPatterns uses when it gets an unknown date key.
     */
    public static class DateFormatPattern {
        public String shortDatePattern = "dd/MM";
        public String fullDatePattern = "dd/MM/yyyy";
    }

    public interface StringResolver {
        String resolve(StringResolver.TimeString type);

        /**
         * Keys that the resolver maps to display text; this class requests only asap, hour_long,
         * hours_long, minute_long and minutes_long.
         */
        enum TimeString {
            second_short, second_long, seconds_long, minute_short, minute_long, minutes_long, hour_short, hour_long, hours_long, asap, format_day_of_month
        }
    }
}
