package app.functions;

/**
 * Supplies a value on each call.
 */
public interface Producer<T> {
    T invoke();
}
