/*
 * Unwraps to the platform UsbEndpoint; any other UsbEndpointWrapper implementation throws
 * ClassCastException.
 */
package app.cardreader.usb

import android.hardware.usb.UsbEndpoint

internal fun UsbEndpointWrapper.getUsbEndpoint(): UsbEndpoint {
    this as UsbEndpointWrapperImpl
    return this.getEndpoint()
}
