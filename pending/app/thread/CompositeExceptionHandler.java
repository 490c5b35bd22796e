package app.thread;

import java.util.ArrayList;
import java.util.List;

import jl.b0_2;

import kl.p_2;

import app.functions.a_2;

/**
 * Passes an uncaught exception to the registered handlers in the order they were added, then to
 * the provider's handler.
 */
public final class CompositeExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final a_2<Thread.UncaughtExceptionHandler> handlerProvider;
    private final List<Thread.UncaughtExceptionHandler> handlers = new ArrayList();

    public CompositeExceptionHandler(a_2<? extends Thread.UncaughtExceptionHandler> handlerProvider) {
        this.handlerProvider = (a_2<Thread.UncaughtExceptionHandler>) handlerProvider;
    }

    public final void addHandler(Thread.UncaughtExceptionHandler handler) {
        synchronized (this) {
            // Duplicates, as judged by equals, are ignored, so each handler runs once per
            // exception.
            if (!this.handlers.contains(handler)) {
                this.handlers.add(handler);
            }
            b0_2 unit = b0_2.a;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Iterate over a snapshot, skipping this handler to avoid recursion
        for (Thread.UncaughtExceptionHandler next : p_2.y0(this.handlers)) {
            if (next != this) {
                next.uncaughtException(thread, throwable);
            }
        }
        // The provider is asked again on every exception, and its handler runs last. If an earlier
        // handler throws, it is not reached.
        this.handlerProvider.invoke().uncaughtException(thread, throwable);
    }
}
