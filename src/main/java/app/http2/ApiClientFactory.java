package app.http2;

import java.io.IOException;

public interface ApiClientFactory {
    /**
     * Shared factory holder for all callers.
     */
    public static final DefaultFactory INSTANCE = DefaultFactory.INSTANCE;

    ApiResult openRequest(String url) throws IOException;

    public static final class DefaultFactory {
        static final DefaultFactory INSTANCE = new DefaultFactory();

        private DefaultFactory() {
        }

        public final ApiClientFactory createClient() {
            // Each call returns a new TariffMapper.
            return new TariffMapper();
        }
    }
}
