package kb;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of type L told about events of a T, in the order they were added.
 */
public class ListenerList<T, L> {
    public interface Listener<T> {
        void onEvent(T source);
    }

    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

    public void add(L listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public void notifyListeners(T source) {
        for (L listener : listeners) {
            ((Listener<T>) listener).onEvent(source);
        }
    }
}
