/*
 * Declares the conversion of raw reply text into a PaymentResponse, failing with IOException. The
 * shared factory hands out a new ResponseParserImpl on each create call.
 */
package tipping;

import java.io.IOException;

public interface ResponseParser {

    PaymentResponse parse(String rawResponse) throws IOException;

    ResponseParserFactory factory = ResponseParserFactory.instance;

    final class ResponseParserFactory {

        static final ResponseParserFactory instance = new ResponseParserFactory();

        private ResponseParserFactory() {

        }

        public ResponseParser create() {

            return new ResponseParserImpl();
        }
    }
}
