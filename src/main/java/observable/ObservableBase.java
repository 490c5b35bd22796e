package observable;

import java.util.concurrent.CopyOnWriteArrayList;

/** A source of updates by topic: listeners register, and each notifyUpdate reaches all of them. */
public class ObservableBase<T> {
    private final CopyOnWriteArrayList<EventListener<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(EventListener<T> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener<T> listener) {
        listeners.remove(listener);
    }

    protected void notifyUpdate(T topic) {
        notifyUpdate(topic, null);
    }

    protected void notifyUpdate(T topic, Object data) {
        for (EventListener<T> listener : listeners) {
            listener.onEvent(topic, data);
        }
    }
}
