/*
 * Formats durations through one process-wide instance whose format call does no work of its own
 * and returns whatever the ExpiringCache yields for the given duration.
 */
package analytics.dispatch;

import java.util.concurrent.TimeUnit;

public interface CachedDurationFormatter {
    CachedDurationFormatter.CachingFormatterImpl FACTORY = CachedDurationFormatter.CachingFormatterImpl.INSTANCE;

    String format(long duration);

    final class CachingFormatterImpl implements CachedDurationFormatter {
        private final ExpiringCache cache;
        static final CachedDurationFormatter.CachingFormatterImpl INSTANCE;


        @Override
        public String format(long duration) {
            return this.cache.get(duration);
        }

        private CachingFormatterImpl() {
            super();
            // The cache is built once per process with a five-minute span; every format call goes
            // through this single cache.
            cache = new ExpiringCache(5L, TimeUnit.MINUTES, null, 4, null);
        }

        static {
            INSTANCE = new CachedDurationFormatter.CachingFormatterImpl();
        }
    }
}
