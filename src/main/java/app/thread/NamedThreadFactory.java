/*
 * Creates plain threads and looper threads with sequential names, installing the shared composite
 * exception handler on each. One counter numbers both kinds, so names are unique within one
 * factory.
 */
package app.thread;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NamedThreadFactory implements ThreadFactory {
    public final CompositeExceptionHandler exceptionHandler;
    /**
     * The counter is incremented before use, so the first thread gets 1, and AtomicInteger keeps
     * the numbers distinct across concurrent callers.
     */
    public final AtomicInteger threadCounter = new AtomicInteger(0);

    public NamedThreadFactory(CompositeExceptionHandler compositeExceptionHandler) {
        this.exceptionHandler = compositeExceptionHandler;
    }

    public static final void runTask(Function0 task) {
        task.invoke();
    }

    @Override
    public Thread newThread(String name, boolean daemon, Function0<Unit> task) {
        // The name joins a fixed prefix, the counter and the caller's name, so the third thread
        // requested as io ends in -3-io.
        Thread thread = new Thread(() -> runTask(task),
            "Acme-" + threadCounter.incrementAndGet() + "-" + name);
        // The thread is returned unstarted, and the caller must start it.
        thread.setDaemon(daemon);
        thread.setUncaughtExceptionHandler(exceptionHandler);
        return thread;
    }

    @Override
    public HandlerThread newLooperThread(String name, Function1<? super Looper, Unit> callback) {
        LooperCallbackThread looperCallbackThread = new LooperCallbackThread("Acme-" + threadCounter.incrementAndGet() + "-" + name, callback);
        // No daemon flag is set here, so the looper thread inherits it from the thread that
        // creates it.
        looperCallbackThread.setUncaughtExceptionHandler(exceptionHandler);
        return looperCallbackThread;
    }
}
