package yk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class that doesn't support dispatching values via {@link #offer} method.
 */
public abstract class BasicIntQueueDisposable<T> extends AtomicInteger implements io.reactivex.internal.fuseable.QueueDisposable<T> {

    /**
     * This operation always fails with exception and has no effect.
     */
    @Override
    public final boolean offer(T element) {
        // Declared final, so subclasses cannot enable offer again.
        throw new UnsupportedOperationException("Should not be called");
    }
}
