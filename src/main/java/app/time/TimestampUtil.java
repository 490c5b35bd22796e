/*
 * Converts epoch milliseconds to and from UTC text timestamps. Parsing first tries an ISO offset
 * date-time, then plain instant parsing, then one of two SimpleDateFormat patterns chosen by the
 * text's length. Each shared SimpleDateFormat is locked while in use because that class keeps
 * mutable state.
 */
package app.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampUtil {

    static final Logger log = LoggerFactory.getLogger(TimestampUtil.class);

    /**
     * Length threshold that chooses the legacy pattern: the 19-character seconds-only form falls
     * below it, and the 23-character form with milliseconds is above it.
     */
    private static final int longFormatLength = 20 + 1;

    private final static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private final static SimpleDateFormat secondsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Neither pattern carries a zone, so UTC is set here; without it, text would be read and
        // written in the default zone.
        millisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        secondsFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final static String formatTimestamp(long timestamp) {
        synchronized (millisFormat) {
            // Appends a literal Z because the pattern has no zone field; 1500 ms gives a time part
            // of 00:00:01.500Z.
            return millisFormat.format(new Date(timestamp)) + "Z";
        }
    }

    public final static long parseTimestamp(String timestamp) throws ParseException {
        // Empty text maps to 0, while a null argument throws from isEmpty.
        if (timestamp.isEmpty()) {
            return 0;
        }
        try {
            // Handles text with an explicit offset; a failure of any kind falls through to the
            // next attempt.
            DateTimeFormatter fmt = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            TemporalAccessor acc = fmt.parse(timestamp);
            Instant instant = Instant.from(acc);
            return instant.toEpochMilli();
        } catch (Throwable t) {
            // Fall back to plain instant parsing
        }
        try {
            // Accepts UTC instants that end in Z.
            Instant instant = Instant.parse(timestamp);
            return instant.toEpochMilli();
        } catch (Throwable t) {
            // Fallback to older implementations
        }
        // Legacy text without a zone is read as UTC; a parse failure here is the ParseException
        // that callers see.
        if (timestamp.length() > longFormatLength) {
            synchronized (millisFormat) {
                return millisFormat.parse(timestamp).getTime();
            }
        } else {
            synchronized (secondsFormat) {
                return secondsFormat.parse(timestamp).getTime();
            }
        }
    }
}
