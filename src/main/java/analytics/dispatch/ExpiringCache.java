package analytics.dispatch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.sdk.info.BluetoothConfig;

/**
 * The formatted text of each duration: formatted once, then kept until it is older than the expiry.
 */
public final class ExpiringCache {
    private final long expiryMillis;
    private final DurationFormatter formatter;
    private final Map<Long, String> texts = new HashMap<>();
    private final Map<Long, Long> storedAt = new HashMap<>();

    /**
     * In its callers' form: with bit 4 of defaults set (or no formatter) DurationFormatter's own
     * formatter is used; the marker is unused.
     */
    public ExpiringCache(long expiry, TimeUnit unit, DurationFormatter formatter, int defaults, Object marker) {
        this.expiryMillis = unit.toMillis(expiry);
        this.formatter = (defaults & 4) != 0 || formatter == null ? DurationFormatter.FACTORY.create() : formatter;
    }

    public synchronized String get(long duration) {
        long now = BluetoothConfig.Companion.clock().now();
        // Expired entries are dropped first, so the cache holds only what was formatted lately.
        for (Iterator<Map.Entry<Long, Long>> it = storedAt.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Long> entry = it.next();
            if (now - entry.getValue() >= expiryMillis) {
                texts.remove(entry.getKey());
                it.remove();
            }
        }
        String text = texts.get(duration);
        if (text == null) {
            text = formatter.format(duration);
            texts.put(duration, text);
            storedAt.put(duration, now);
        }
        return text;
    }
}
