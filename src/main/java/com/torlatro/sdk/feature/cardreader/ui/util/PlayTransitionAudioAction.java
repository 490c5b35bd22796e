/*
 * Holds a MediaPlayer that is already playing and releases it once it has stopped. The release is
 * checked when the transition ends and on each start of the lifecycle. Once released, it
 * unregisters from both the transition and the lifecycle. If the player is still playing at both
 * points, it stays held until a later start event finds it stopped.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

import android.media.MediaPlayer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.transition.Transition;

public final class PlayTransitionAudioAction implements DefaultLifecycleObserver {
    private Lifecycle lifecycle;
    private MediaPlayer mediaPlayer;
    private Transition transition;
    /**
     * Set once the player is released. It makes a second release attempt do nothing.
     */
    private boolean released;
    private TransitionCompletionListener completionListener;

    /**
     * Takes a player that is already playing: the transition's end, or a later start of the lifecycle, releases it
     * once it has finished.
     */
    public PlayTransitionAudioAction(Lifecycle lifecycle, MediaPlayer mediaPlayer, Transition transition) {
        this.lifecycle = lifecycle;
        this.mediaPlayer = mediaPlayer;
        this.transition = transition;
        this.completionListener = new TransitionCompletionListener(this::releaseIfFinished);
        transition.addListener(completionListener);
        // A lifecycle registry brings a new observer up to its current state. If the lifecycle is
        // already started, onStart, and with it a release check, runs during this constructor.
        lifecycle.addObserver(this);
    }

    private void releaseIfFinished() {
        if (released) return;
        // A player that is still playing is kept, and the check runs again on the next trigger.
        if (!mediaPlayer.isPlaying()) {
            released = true;
            mediaPlayer.release();
            // Both registrations are removed, so neither trigger calls back after the release.
            transition.removeListener(completionListener);
            lifecycle.removeObserver(this);
        }
    }


    @Override
    public void onStart(LifecycleOwner source) {
        DefaultLifecycleObserver.super.onStart(source);
        // Release is attempted only after the default onStart handling has run.
        releaseIfFinished();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }
}
