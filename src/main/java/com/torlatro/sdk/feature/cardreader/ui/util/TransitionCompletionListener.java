package com.torlatro.sdk.feature.cardreader.ui.util;

import androidx.transition.TransitionListenerAdapter;

/**
 * Adds nothing to TransitionListenerAdapter. PlayTransitionAudioAction keeps one instance and passes it to removeListener on
 * release.
 */
public final class TransitionCompletionListener extends TransitionListenerAdapter {}
