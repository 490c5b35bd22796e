package com.torlatro.sdk.features

/**
 * An action that decides whether the SDK screen host stays in portrait.
 */
interface OrientationLockAction {
    fun lockPortraitOrientation(forcePortrait: Boolean): Boolean
}
