/*
 * Ties a one-shot callback to the end of an Android Lifecycle through a single static helper.
 */
package com.torlatro.sdk.feature.qrc.ui.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LifecycleObserverExtKt {
    // Runs the callback once the lifecycle reaches DESTROYED, then stops observing it.
    public static final void onDestroyed(final Lifecycle lifecycle, final Function0<Unit> callback) {
        lifecycle.addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // Only the ON_DESTROY event has DESTROYED as its target state, so every earlier
                // event passes through without effect.
                if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                    // The observer is detached before the callback runs, so it is already gone
                    // even if the callback throws.
                    lifecycle.removeObserver(this);
                    callback.invoke();
                }
            }
        });
    }
}
