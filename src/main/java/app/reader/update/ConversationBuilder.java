/*
 * Defines a chained builder that assembles a request as a string. Each setter returns the builder
 * so calls can be chained before build(), and the shared FACTORY creates a
 * DefaultConversationBuilder preloaded with app, connection and location data.
 */
package app.reader.update;

import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import log.location.Location2;

import java.util.List;

public interface ConversationBuilder {
    public static final Factory FACTORY = Factory.INSTANCE;

    public static final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final ConversationBuilder create(AppInfo appInfo, ConnectionInfo connectionInfo, Location2 location) {
            return new DefaultConversationBuilder(appInfo, connectionInfo, location);
        }
    }

    String build();

    ConversationBuilder setContext(String str);

    ConversationBuilder setProtocolState(String str);

    ConversationBuilder setResponsePayloads(List<byte[]> list);

    ConversationBuilder setSerialNumber(String str);
}
