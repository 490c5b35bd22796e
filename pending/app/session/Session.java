package app.session;

import analytics.EventTracker;

/**
 * Holds the token and tracker only; it has no behaviour of its own.
 */
public final class Session implements SessionFactory {
    private final String token;
    private final EventTracker config;

    public Session(String token, EventTracker config) {
        this.token = token;
        this.config = config;
    }
}
