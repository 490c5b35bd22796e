package app.diagnostics;

import com.torlatro.android.entities.UserConfig;

import java.util.Map;

import app.observable.Observable;

/**
 * Sends each manual app event of the signed-in account once: the store keeps, under the event's
 * name, when it was sent, so later configs and starts send only the events not sent yet.
 */
final class AppEventsManagerImpl implements AppEventsManager {
    private final Observable<UserConfig> userConfig;
    private final AppEventsConfig config;
    private final EventStore store;

    AppEventsManagerImpl(Observable<UserConfig> userConfig, AppEventsConfig config, EventStore store) {
        this.userConfig = userConfig;
        this.config = config;
        this.store = store;
    }

    @Override
    public void start() {
        userConfig.addObserver(user -> {
            Map<String, String> events = user.getUserInfo().getManualAppEvents();
            if (events == null) return;
            for (Map.Entry<String, String> event : events.entrySet()) {
                if (store.getLong(event.getKey(), 0L) == 0L) {
                    config.send(event.getKey(), event.getValue());
                    store.putLong(event.getKey(), System.currentTimeMillis());
                }
            }
        });
    }
}
