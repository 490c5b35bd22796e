package com.torlatro.sdk.feature.cardreader.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import usb.UsbDeviceEvents
import usb.UsbEventsHolder

/**
 * Receives the system's USB detach broadcast and hands the device to the detach events.
 */
class UsbDeviceDetachedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UsbDeviceEvents.deviceFromIntent(intent)?.let { UsbEventsHolder.getEventFlow().trySend(it) }
    }
}
