package observer;

import java.util.concurrent.atomic.AtomicReference;

import pk.g_2;

import sk.b_2;

/**
 * Abstract base class for observers that support disposable resources.
 * <p>
 * This class provides an implementation of the {@link g_2} and
 * {@link b_2} interfaces, simplifying the process of managing
 * the lifecycle of observers. It maintains a reference to an upstream
 * disposable resource using an {@link AtomicReference}, ensuring thread-safe operations.
 *
 * @param <T> the type of items that this observer will receive
 */
public abstract class AtomicDisposableObserver<T> implements g_2<T>, b_2 {

    /**
     * Atomic reference to the upstream disposable resource.
     * This ensures thread-safe management of the disposable resource lifecycle.
     */
    final AtomicReference<b_2> upstream = new AtomicReference<>();

    /**
     * Called when the observer instance is ready to be used.
     * This method can be overridden to implement custom initialization logic.
     */
    protected void onStart() {

    }

    /**
     * Sets the upstream disposable resource to this observer.
     * <p>
     * This method assigns the upstream disposable and triggers the {@link #onStart()}
     * callback if the upstream was successfully set.
     *
     * @param upstream The disposable resource to be set for this observer.
     */
    @Override
    public final void c(b_2 upstream) {
        // c is final, so subclasses add startup work only by overriding onStart. onStart runs on
        // the caller's thread before c returns.
        if (dl.a_2.c(this.upstream, upstream, getClass())) {
            onStart();
        }
    }

    /**
     * Disposes the current upstream resource.
     * <p>
     * This method ensures that the upstream disposable resource is safely disposed of.
     */
    @Override
    public final void d() {
        // Disposes through the same atomic reference that c fills, so it reaches whichever
        // upstream c accepted.
        vk.b_2.a(upstream);
    }
}
