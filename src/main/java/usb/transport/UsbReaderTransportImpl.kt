/*
 * Forwards every PaymentProcessor call, and toString, to the wrapped processor; close first closes
 * that processor and then disconnects the device.
 */
package usb.transport

import app.payment4.PaymentProcessor
import usb.UsbComponentManager
import usb.UsbDeviceInfo

class UsbReaderTransportImpl(
    private val usbComponentManager: UsbComponentManager,
    private val device: UsbDeviceInfo,
    private val processor: PaymentProcessor
) : UsbReaderTransport, PaymentProcessor by processor {

    override suspend fun close() {
        processor.close()
        usbComponentManager.disconnect(device)
    }

    override fun toString(): String = processor.toString()
}
