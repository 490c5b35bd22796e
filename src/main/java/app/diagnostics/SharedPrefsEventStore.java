/*
 * Adapts SharedPreferences to EventStore, reading and writing long values under string keys.
 */
package app.diagnostics;

import android.content.SharedPreferences;

public final class SharedPrefsEventStore implements EventStore {
    private final SharedPreferences preferences;

    public SharedPrefsEventStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        // Returns defaultValue for any key that has never been written.
        return this.preferences.getLong(key, defaultValue);
    }

    @Override
    public void putLong(String key, long value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate read sees the new value.
        this.preferences.edit().putLong(key, value).apply();
    }
}
