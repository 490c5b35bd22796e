package session;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners that what they show must be refreshed.
 */
public class RefreshNotifier {
    public interface Listener {
        void onRefresh();
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void notifyRefresh() {
        for (Listener listener : listeners) {
            listener.onRefresh();
        }
    }
}
