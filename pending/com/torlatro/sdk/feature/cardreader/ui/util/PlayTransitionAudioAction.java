package com.torlatro.sdk.feature.cardreader.ui.util;

import android.media.MediaPlayer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.e_2;
import androidx.lifecycle.f_2;
import androidx.transition.Transition;

public final class PlayTransitionAudioAction implements f_2 {
    private Lifecycle lifecycle;
    private MediaPlayer mediaPlayer;
    private Transition transition;
    private boolean released;
    private TransitionCompletionListener completionListener;


    /**
     * The released flag makes this run at most once. While audio is still playing nothing happens,
     * so a later callback has to retry. Once released, the listener and this observer are both
     * removed.
     */
    private void releaseIfFinished() {
        if (released) return;
        if (!mediaPlayer.isPlaying()) {
            released = true;
            mediaPlayer.release();
            transition.g0(completionListener);
            lifecycle.d(this);
        }
    }


    @Override
    public void e(LifecycleOwner source) {
        e_2.b(this, source);
        // Release is attempted only after the default e handling has run.
        releaseIfFinished();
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
    public void c(LifecycleOwner owner) {
        e_2.c(this, owner);
    }

    @Override
    public void d(LifecycleOwner owner) {
        e_2.f(this, owner);
    }

    @Override
    public void f(LifecycleOwner owner) {
        e_2.e(this, owner);
    }
}
