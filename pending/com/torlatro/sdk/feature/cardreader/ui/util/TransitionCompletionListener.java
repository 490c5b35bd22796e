package com.torlatro.sdk.feature.cardreader.ui.util;

import androidx.transition.s_2;

/**
 * Adds nothing to s_2. PlayTransitionAudioAction keeps one instance and passes it to g0 on
 * release.
 */
public final class TransitionCompletionListener extends s_2 {}
