/*
 * Exposes a single Factory through FACTORY, whose createSession builds a Session from a token and
 * an event tracker.
 */
package app.session;

import analytics.dispatch.EventTracker2;

public interface SessionFactory {

    public final Factory FACTORY = Factory.INSTANCE;

    public static final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final SessionFactory createSession(String token, EventTracker2 config) {
            // Each call returns a new instance, so the same arguments still give distinct
            // sessions.
            return new Session(token, config);
        }
    }
}
