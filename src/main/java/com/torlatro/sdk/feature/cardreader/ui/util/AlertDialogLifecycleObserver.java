/*
 * Lifecycle observer that closes one AlertDialog when its owner pauses. The dialog is held for the
 * observer's whole life and is never replaced.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * Dismisses its dialog on pause. Every other callback keeps the default.
 */
final class AlertDialogLifecycleObserver implements DefaultLifecycleObserver {
    public final androidx.appcompat.app.AlertDialog dialog;

    public AlertDialogLifecycleObserver(androidx.appcompat.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // Dismissing fires the dismiss listener set by showAndObserve, which removes this observer
        // from the lifecycle.
        dialog.dismiss();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Only the defaults run here, and for the other overrides below, so only a pause affects
        // the dialog.
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }
}
