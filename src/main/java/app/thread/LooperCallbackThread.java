/*
 * A HandlerThread that hands its Looper to the stored callback once the Looper is prepared on the
 * new thread, before the message loop starts.
 */
package app.thread;

import android.os.HandlerThread;
import android.os.Looper;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class LooperCallbackThread extends HandlerThread {
    public final Function1<Looper, Unit> callback;

    public LooperCallbackThread(String name, Function1<? super Looper, Unit> callback) {
        super(name);
        this.callback = (Function1<Looper, Unit>) callback;
    }

    @Override
    public void onLooperPrepared() {
        this.callback.invoke(getLooper());
    }
}
