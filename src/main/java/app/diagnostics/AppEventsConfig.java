package app.diagnostics;

/**
 * Where the manual app events that the account's user info lists (MANUAL_APP_EVENTS: an event's
 * name and value) are sent.
 */
public interface AppEventsConfig {
    void send(String name, String value);
}
