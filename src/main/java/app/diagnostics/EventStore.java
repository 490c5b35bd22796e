/*
 * Key-to-long storage that keeps the app-events manager independent of SharedPreferences.
 */
package app.diagnostics;

public interface EventStore {
    long getLong(String key, long defaultValue);

    void putLong(String key, long value);
}
