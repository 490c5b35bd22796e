package app.thread;

import android.os.HandlerThread;
import android.os.Looper;

import jl.b0_2;

import app.functions.l_2;

public final class LooperCallbackThread extends HandlerThread {
    public final l_2<Looper, b0_2> callback;

    public LooperCallbackThread(String name, l_2<? super Looper, b0_2> callback) {
        super(name);
        this.callback = (l_2<Looper, b0_2>) callback;
    }

    /**
     * Runs on the new thread once its Looper exists and before any messages are processed, so
     * getLooper is non-null here.
     */
    @Override
    public void onLooperPrepared() {
        this.callback.invoke(getLooper());
    }
}
