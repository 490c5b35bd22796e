/*
 * Copy-on-write listener set: add and remove change the locked list and then publish a fresh copy,
 * which forEach iterates without locking.
 */
package app.observer;

import java.util.ArrayList;

public class ListenerList<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private volatile ArrayList<T> snapshot = new ArrayList<>();

    public void add(T item) {
        synchronized (items) {
            // Items equal to one already held are ignored.
            if (!items.contains(item)) {
                items.add(item);
                snapshot = new ArrayList<>(items);
            }
        }
    }

    public <T> void remove(T item) {
        synchronized (items) {
            if (items.remove(item)) {
                snapshot = new ArrayList<>(items);
            }
        }
    }

    /**
     * Changes made while this runs show up only on the next call; actions run on the calling
     * thread.
     */
    public void forEach(java.util.function.Consumer<T> action) {
        for (T item : snapshot) {
            action.accept(item);
        }
    }
}
