package app.thread;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import jl.b0_2;

import app.functions.a_2;
import app.functions.l_2;

public final class NamedThreadFactory implements ThreadFactory {
    public final CompositeExceptionHandler exceptionHandler;
    /**
     * Both thread kinds share this counter, so numbers never repeat within one factory. The first
     * thread gets 1.
     */
    public final AtomicInteger threadCounter = new AtomicInteger(0);

    public NamedThreadFactory(CompositeExceptionHandler compositeExceptionHandler) {
        this.exceptionHandler = compositeExceptionHandler;
    }

    public static final void runTask(a_2 task) {
        task.invoke();
    }

    @Override
    public Thread newThread(String name, boolean daemon, a_2<b0_2> task) {
        // Names take the form prefix-counter-name. For example, the third thread named "io" ends
        // in "-3-io".
        Thread thread = new Thread(() -> runTask(task),
            "Acme-" + threadCounter.incrementAndGet() + "-" + name);
        thread.setDaemon(daemon);
        // Every thread reports uncaught exceptions to the shared composite handler.
        thread.setUncaughtExceptionHandler(exceptionHandler);
        return thread;
    }

    @Override
    public HandlerThread newLooperThread(String name, l_2<? super Looper, b0_2> callback) {
        LooperCallbackThread looperCallbackThread = new LooperCallbackThread("Acme-" + threadCounter.incrementAndGet() + "-" + name, callback);
        looperCallbackThread.setUncaughtExceptionHandler(exceptionHandler);
        return looperCallbackThread;
    }
}
