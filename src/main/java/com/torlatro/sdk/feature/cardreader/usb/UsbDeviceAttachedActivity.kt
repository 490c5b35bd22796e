package com.torlatro.sdk.feature.cardreader.usb

import android.app.Activity
import android.os.Bundle
import usb.UsbDeviceEvents

/**
 * Started by the system when a USB device is attached: hands the device to the attach events and closes.
 */
class UsbDeviceAttachedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsbDeviceEvents.deviceFromIntent(intent)?.let { UsbDeviceEvents.getEvents().trySend(it) }
        finish()
    }
}
