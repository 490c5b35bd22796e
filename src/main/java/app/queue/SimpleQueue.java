/*
 * Generic queue contract of four methods: boolean offer, poll returning T, isEmpty, clear.
 */
package app.queue;

public interface SimpleQueue<T> {
    boolean offer(T value);

    T poll();

    boolean isEmpty();

    void clear();
}
