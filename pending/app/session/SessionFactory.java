package app.session;

import analytics.EventTracker;

public interface SessionFactory {

    public final Factory FACTORY = Factory.INSTANCE;

    public static final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        /**
         * Each call builds a new Session; nothing is cached or shared.
         */
        public final SessionFactory createSession(String token, EventTracker config) {
            return new Session(token, config);
        }
    }
}
