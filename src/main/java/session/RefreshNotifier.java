package session;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the screens that what they show has changed and should be drawn again. */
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

    protected void notifyRefresh() {
        for (Listener listener : listeners) {
            listener.onRefresh();
        }
    }
}
