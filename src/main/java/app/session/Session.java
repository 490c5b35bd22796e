/*
 * Immutable holder for a session token and an event tracker, built through SessionFactory.FACTORY.
 */
package app.session;

import analytics.dispatch.EventTracker2;

public final class Session implements SessionFactory {
    private final String token;
    private final EventTracker2 config;

    public Session(String token, EventTracker2 config) {
        this.token = token;
        this.config = config;
    }
}
