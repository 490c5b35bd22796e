/*
 * Extends SimpleQueue with capacityFor, mapping an int amount to an int capacity.
 */
package app.queue;

public interface BoundedQueue<T> extends SimpleQueue<T> {
    int capacityFor(int amount);
}
