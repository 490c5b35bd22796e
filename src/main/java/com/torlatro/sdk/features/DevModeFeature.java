/*
 * Lets a feature supply prerequisites and a screen for an action in dev mode.
 */
package com.torlatro.sdk.features;

import androidx.fragment.app.Fragment;

import com.torlatro.sdk.core.permission.Prerequisite;

import java.util.List;

public interface DevModeFeature {
    List<Prerequisite> devModeRequirements(Action action);

    Fragment devModeScreen(Action action);
}
