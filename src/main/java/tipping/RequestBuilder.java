/*
 * Produces a request body string. The shared factory instance creates a RequestBuilderImpl from
 * application and connection info, so callers depend only on this interface.
 */
package tipping;

import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;

public interface RequestBuilder {

    String build();

    RequestBuilderFactory factory = RequestBuilderFactory.instance;

    final class RequestBuilderFactory {

        static final RequestBuilderFactory instance = new RequestBuilderFactory();

        private RequestBuilderFactory() {

        }

        public RequestBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo) {

            return new RequestBuilderImpl(appInfo, connectionInfo);
        }
    }
}
