/*
 * Builds the app-events manager through a single Factory instance exposed as FACTORY. The factory
 * wires the user-config observable and the events config to an event store kept in a dedicated
 * SharedPreferences file, and callers then drive the manager through start().
 */
package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlatro.android.entities.UserConfig;

import app.observable.Observable;

public interface AppEventsManager {

    public final Factory FACTORY = Factory.INSTANCE;

    void start();

    public static final class Factory {
        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final AppEventsManager createManager(Context context, Observable<UserConfig> userConfig, AppEventsConfig appEventsConfig) {
            // Mode 0 makes the file private to this app, and renaming the file would leave earlier
            // stored values unreachable.
            SharedPreferences sharedPreferences = context.getSharedPreferences("zalsaVel-SDK-Manual-App-Events", 0);
            // The store keeps which of the account's events were sent.
            return new AppEventsManagerImpl(userConfig, appEventsConfig, new SharedPrefsEventStore(sharedPreferences));
        }
    }
}
