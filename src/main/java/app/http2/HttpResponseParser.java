/*
 * Declares a parser that turns a response body string into an ApiResult, plus a singleton factory
 * whose create method builds the JSON-based implementation.
 */
package app.http2;

import java.io.IOException;

public interface HttpResponseParser {
    /**
     * This constant is the factory, not a parser, so callers go through INSTANCE.create().
     */
    public static final DefaultFactory INSTANCE = DefaultFactory.INSTANCE;

    ApiResult parse(String body) throws IOException;

    public static final class DefaultFactory {
        static final DefaultFactory INSTANCE = new DefaultFactory();

        private DefaultFactory() {
        }

        public final HttpResponseParser create() {
            // Each call returns a new JsonResponseParser.
            return new JsonResponseParser();
        }
    }
}
