/*
 * Waits for the pin pad status-changed broadcast and, when its status extra is 0, unregisters
 * itself and then runs the callback.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class PinpadOffListenerImpl : BroadcastReceiver() {
    /**
     * This must be assigned before a matching broadcast arrives, or reading it throws.
     */
    lateinit var callback: () -> Unit

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "android.intent.action.PINPAD_STATUS_CHANGED" -> {
                // A missing status extra defaults to Int.MAX_VALUE, so such broadcasts are
                // ignored.
                when (intent.getIntExtra("status", Int.MAX_VALUE)) {
                    0 -> {
                        context.unregisterReceiver(this)
                        callback()
                    }
                }
            }
        }
    }
}
