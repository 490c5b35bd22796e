/*
 * Unwraps to the platform UsbInterface; any other UsbInterfaceWrapper implementation throws
 * ClassCastException.
 */
package app.cardreader.usb

import android.hardware.usb.UsbInterface

fun UsbInterfaceWrapper.getUsbInterface(): UsbInterface {
    this as UsbInterfaceWrapperImpl
    return this.getInterface()
}
