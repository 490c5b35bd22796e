package com.torlatro.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import core.ZettleSdk

/**
 * Follows the app process: starts the registered features when the app comes to the foreground
 * and stops them when it leaves.
 */
class TorlatroSDKLifecycle : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> ZettleSdk.features().values.forEach { it.start() }
            Lifecycle.Event.ON_STOP -> ZettleSdk.features().values.forEach { it.stop() }
            else -> Unit
        }
    }
}
