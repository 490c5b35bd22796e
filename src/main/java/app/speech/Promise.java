/*
 * A single-shot promise that starts pending, or already succeeded with a given value, and is
 * completed once by succeed or fail. On completion, chained links are notified first and then
 * plain listeners. A callback added after completion runs at once on the caller's thread; one
 * added before runs on whichever thread completes the promise. then creates a new promise that
 * mirrors the outcome of the promise a continuation returns, or fails when the continuation
 * returns an empty Optional.
 */
package app.speech;

import java.util.LinkedList;

public class Promise<T> {
    public enum State {
        SUCCESS,
        FAIL,
        PENDING
    }
    private State state;
    private T value;
    private final LinkedList<Link<T,?>> chained = new LinkedList<>();
    private final LinkedList<ResultCallback<T>> listeners = new LinkedList<>();

    public Promise() { state = State.PENDING; }
    public Promise(T v) { value = v; state = State.SUCCESS; }

    private void notifyListeners(boolean success, T result) {
        // Walks copies of both lists, so a callback that adds listeners or chains during
        // notification does not change the list being iterated.
        for(Link<T,?> link : new LinkedList<>(chained))
            link.resolve(success, result);
        for(ResultCallback<T> callback : new LinkedList<>(listeners))
            callback.accept(success, result);
    }
    public Promise<T> addListener(ResultCallback<T> callback) {
        // The state is read once into a local, so the success flag and the value passed to the
        // callback come from the same reading; failure always reports a null value.
        State tmp = state;
        if (tmp != State.PENDING) callback.accept(tmp == State.SUCCESS, tmp == State.SUCCESS ? value : null);
        else listeners.add(callback);
        return this;
    }
    public Promise<T> onSuccess(final ValueCallback<T> callback) {
        return addListener(new ResultCallback<T>() {
            @Override
            public void accept(boolean result, T value) {
                if (result) callback.accept(value);
            }
        });
    }
    public boolean isPending() { return state == State.PENDING; }
    public void fail() {
        // A second completion throws, so code that can reach a promise from several paths checks
        // isPending before completing it.
        if (state != State.PENDING) throw new IllegalStateException("Promise has already been completed");
        state = State.FAIL;
        value = null;
        notifyListeners(false, null);
    }
    public void succeed(T value) {
        if (state != State.PENDING) throw new IllegalStateException("Promise has already been completed");
        this.value = value;
        state = State.SUCCESS;
        notifyListeners(true, value);
    }
    public Promise<Boolean> toBoolean() {
        final Promise<Boolean> promise = new Promise<>();
        addListener(new ResultCallback<T>() {
            @Override
            public void accept(boolean result, T value) {
                // Every outcome becomes a success here: the Boolean promise carries whether this
                // promise succeeded, not the value it held, and never fails.
                promise.succeed(result); // Returns true on success, false on failure
            }
        });
        return promise;
    }
    public <V> Promise<V> then(final Continuation<T,Promise<V>> continuation) {
        final Promise<V> next = new Promise<>();
        // The link has no next promise of its own, because next is completed from the listener
        // below; the Optional this function returns is ignored.
        Link<T,Object> link = new Link<>(new Continuation<T,Object>() {
            public Optional<Object> apply(boolean result, T param) {
                // The continuation is called on both success and failure and decides which
                // promise, if any, the outcome is forwarded to.
                Optional<Promise<V>> promise = continuation.apply(result, param);
                if (!promise.isPresent()) {
                    next.fail();
                    return null;
                }
                promise.get().addListener(new ResultCallback<V>() {
                    public void accept(boolean success, V value) {
                        if (success) next.succeed(value);
                        else next.fail();
                    }
                });
                return null;
            }
        }, null);

        State tmp = state;
        // Already completed promises resolve the link immediately, so a continuation may run on
        // the calling thread before then returns.
        if (tmp != State.PENDING) link.resolve(tmp == State.SUCCESS, tmp == State.SUCCESS ? value : null);
        else chained.add(link);

        return next;
    }

    public interface ResultCallback<T> {
        void accept(boolean result, T value);
    }
    public interface ValueCallback<T> {
        void accept(T value);
    }

    public interface Continuation<T,V> {
        Optional<V> apply(boolean result, T value);
    }
    private static final class Link<T,V> {
        private final Continuation<T,V> function;
        private final Promise<V> next;

        public Link(Continuation<T,V> function, Promise<V> next) {
            this.function = function;
            this.next = next;
        }

        /**
         * Runs the function and, only when a next promise was supplied, succeeds it with the
         * present value or fails it on empty.
         */
        public void resolve(boolean result, T value) {
            Optional<V> resolved = function.apply(result, value);
            if (next != null) {
                if (resolved.isPresent()) next.succeed(resolved.get());
                else next.fail();
            }
        }
    }
}
