package com.torlatro.sdk.feature.cardreader.ui.util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.e_2;
import androidx.lifecycle.f_2;

/**
 * Dismisses its dialog when c fires. Every other callback only forwards to its e_2 counterpart.
 */
final class AlertDialogLifecycleObserver implements f_2 {
    public final androidx.appcompat.app.b_2 dialog;

    public AlertDialogLifecycleObserver(androidx.appcompat.app.b_2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void c(LifecycleOwner owner) {
        // Dismissing runs the listener set in showAndObserve, which removes this observer again.
        dialog.dismiss();
    }

    @Override
    public void a(LifecycleOwner owner) {
        e_2.d(this, owner);
    }

    @Override
    public void b(LifecycleOwner owner) {
        e_2.a(this, owner);
    }

    @Override
    public void d(LifecycleOwner owner) {
        e_2.f(this, owner);
    }

    @Override
    public void e(LifecycleOwner owner) {
        e_2.b(this, owner);
    }

    @Override
    public void f(LifecycleOwner owner) {
        e_2.e(this, owner);
    }
}
