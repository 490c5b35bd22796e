/*
 * Shows an AlertDialog whose lifetime is tied to a LifecycleOwner. The observer dismisses the
 * dialog when the owner pauses, and any dismissal removes the observer again, so it does not
 * outlive the dialog.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import android.content.DialogInterface;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class AlertDialogExtensionsKt {
    public static final void showAndObserve(
            androidx.appcompat.app.AlertDialog dialog,
            LifecycleOwner lifecycleOwner
    ) {
        final AlertDialogLifecycleObserver lifecycleObserver = new AlertDialogLifecycleObserver(dialog);
        // The listener is set before show, so any way the dialog closes unregisters the observer.
        // It replaces any dismiss listener already on the dialog.
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(lifecycleOwner, lifecycleObserver, dialogInterface));
        dialog.show();
        final Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        // The observer is added after show, so a pause can only dismiss a dialog that is already
        // visible.
        lifecycle.addObserver(lifecycleObserver);
    }

    private static void onDialogDismissed(
            LifecycleOwner lifecycleOwner,
            AlertDialogLifecycleObserver lifecycleObserver,
            DialogInterface it
    ) {
        final Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        lifecycle.removeObserver(lifecycleObserver);
    }
}
