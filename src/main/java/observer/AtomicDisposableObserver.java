package observer;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.util.EndConsumerHelper;

/**
 * Abstract base class for observers that support disposable resources.
 * <p>
 * This class provides an implementation of the {@link Observer} and
 * {@link Disposable} interfaces, simplifying the process of managing
 * the lifecycle of observers. It maintains a reference to an upstream
 * disposable resource using an {@link AtomicReference}, ensuring thread-safe operations.
 *
 * @param <T> the type of items that this observer will receive
 */
public abstract class AtomicDisposableObserver<T> implements Observer<T>, Disposable {

    /**
     * Atomic reference to the upstream disposable resource.
     * This ensures thread-safe management of the disposable resource lifecycle.
     */
    final AtomicReference<Disposable> upstream = new AtomicReference<>();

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
    public final void onSubscribe(Disposable upstream) {
        // onSubscribe is final, so subclasses add startup work only by overriding onStart. onStart
        // runs on the caller's thread before onSubscribe returns.
        if (EndConsumerHelper.setOnce(this.upstream, upstream, getClass())) {
            onStart();
        }
    }

    /**
     * Disposes the current upstream resource.
     * <p>
     * This method ensures that the upstream disposable resource is safely disposed of.
     */
    @Override
    public final void dispose() {
        // Disposes through the same atomic reference that onSubscribe fills, so it reaches
        // whichever upstream onSubscribe accepted.
        DisposableHelper.dispose(upstream);
    }

    @Override
    public final boolean isDisposed() {
        return upstream.get() == DisposableHelper.DISPOSED;
    }
}
