package app.qrc.socket;

import java.util.UUID;

/**
 * The x-trace-id header value of a QR payment session: its UUID as 32 hex digits.
 */
public final class TraceIds {
    private TraceIds() {
    }

    public static String toTraceId(UUID uuid) {
        return uuid.toString().replace("-", "");
    }
}
