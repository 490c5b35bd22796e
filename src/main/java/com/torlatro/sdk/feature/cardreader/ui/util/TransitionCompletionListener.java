package com.torlatro.sdk.feature.cardreader.ui.util;

import androidx.annotation.NonNull;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

/**
 * Runs its action when the transition ends. PlayTransitionAudioAction keeps one instance, whose action tries the
 * release, and passes it to removeListener on release.
 */
public final class TransitionCompletionListener extends TransitionListenerAdapter {
    private final Runnable onEnd;

    public TransitionCompletionListener(Runnable onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public void onTransitionEnd(@NonNull Transition transition) {
        onEnd.run();
    }
}
