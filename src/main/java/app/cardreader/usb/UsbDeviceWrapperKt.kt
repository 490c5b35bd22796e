/*
 * Unwraps to the platform UsbDevice; any other UsbDeviceWrapper implementation throws
 * ClassCastException.
 */
package app.cardreader.usb

import android.hardware.usb.UsbDevice

internal fun UsbDeviceWrapper.getUsbDevice(): UsbDevice {
    this as UsbDeviceWrapperImpl
    return this.getDevice()
}
