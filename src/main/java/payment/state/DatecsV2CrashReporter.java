/*
 * Logs DatecsV2 reader failures through a shared Logger2 and counts them per reader tag so that a
 * later failed recovery can be reported. The two crash methods increment the tag's count and log a
 * ServiceException carrying the response's string form. reportRecoveryFailure logs only when that
 * count is nonzero and then clears it. For example, two crash reports for tag "A" leave a count of
 * 2, a recovery report then logs once, and a repeat recovery report logs nothing.
 */
package payment.state;

import apdu.ProcessedResponse;
import app.logging.Logger2;
import lifecycle.ServiceException;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatecsV2CrashReporter {
    private static final Logger2 reporter;
    private static final Map<String, Integer> crashCounts;

    /**
     * Created before the static block runs, so the constructor must not touch reporter or
     * crashCounts.
     */
    public static final DatecsV2CrashReporter INSTANCE = new DatecsV2CrashReporter();

    private DatecsV2CrashReporter() {
    }

    public final void reportArrayIndexOutOfBounds(String tag, ProcessedResponse result) {
        Integer count = crashCounts.get(tag);
        if (count == null) {
            // The first crash for a tag counts from zero, so the stored value becomes 1.
            count = 0;
        }

        count = count + 1;
        crashCounts.put(tag, count);

        reporter.log(
                "DatecsV2CrashHub:onArrayIndexOutOfBoundsException",
                new ServiceException(
                        "DatecsV2CrashHub:onArrayIndexOutOfBoundsException",
                        "Received not parsable command\ndata=" + result)
        );
    }

    public final void reportChannelEncryptionFailure(String tag, ProcessedResponse result) {
        Integer count = crashCounts.get(tag);
        if (count == null) {
            count = 0;
        }

        count = count + 1;
        crashCounts.put(tag, count);

        reporter.log(
                "DatecsV2CrashHub:onChannelEncryptionAndroid10Exception",
                new ServiceException(
                        "DatecsV2CrashHub:onChannelEncryptionAndroid10Exception",
                        "Can't initializes the cipher\ndata=" + result)
        );
    }

    public final void reportRecoveryFailure(String tag) {
        Integer count = crashCounts.get(tag);
        int countValue = count != null ? count : 0;
        if (countValue == 0) {
            return;
        }
        // Removal resets the tag, so only one recovery failure is logged per run of crashes.
        crashCounts.remove(tag);
        reporter.log("DatecsV2CrashHub:onReaderReady",
                new ServiceException("DatecsV2CrashHub:onReaderReady", "Reader could not recover from restarting"));
    }

    static {
        reporter = ServiceUuids.datecsV2Transport(Logger2.Companion);
        crashCounts = new LinkedHashMap<>();
    }
}
