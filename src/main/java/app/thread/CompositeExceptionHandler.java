/*
 * Sends one uncaught exception to every registered handler and then to a fallback handler that a
 * provider supplies at the time of each failure. Registration and the snapshot taken for each
 * failure share the object's lock, so a handler added during dispatch takes effect from the next
 * exception on.
 */
package app.thread;

import java.util.ArrayList;
import java.util.List;


import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

public final class CompositeExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Function0<Thread.UncaughtExceptionHandler> handlerProvider;
    private final List<Thread.UncaughtExceptionHandler> handlers = new ArrayList();

    public CompositeExceptionHandler(Function0<? extends Thread.UncaughtExceptionHandler> handlerProvider) {
        this.handlerProvider = (Function0<Thread.UncaughtExceptionHandler>) handlerProvider;
    }

    public final void addHandler(Thread.UncaughtExceptionHandler handler) {
        synchronized (this) {
            // A duplicate, judged by equals, is ignored, so each handler appears once in the list.
            if (!this.handlers.contains(handler)) {
                this.handlers.add(handler);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Iterate over a snapshot, skipping this handler to avoid recursion
        List<Thread.UncaughtExceptionHandler> snapshot;
        synchronized (this) {
            // The copy lets handlers run outside the lock, so a handler that calls addHandler
            // cannot deadlock or disturb this loop.
            snapshot = CollectionsKt.toList(this.handlers);
        }
        for (Thread.UncaughtExceptionHandler next : snapshot) {
            if (next != this) {
                next.uncaughtException(thread, throwable);
            }
        }
        // The provider is asked again on every failure, and its handler runs after the registered
        // ones.
        this.handlerProvider.invoke().uncaughtException(thread, throwable);
    }
}
