package usb.transport

import app.payment4.PaymentProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import usb.UsbComponentManager

/** The USB side of a V2 reader's link: the transport navigator waits for the reader's USB device and takes its transport. */
interface TransportUtil {

    /** Suspends until a USB device of this reader is attached. */
    suspend fun awaitDevice()

    /** The transport of this reader's attached USB device, or null when none is attached. */
    suspend fun findTransport(): PaymentProcessor?

    companion object {
        /**
         * The USB link of V2 reader [name]: an attached reader's serial number must equal [serial],
         * or, with no serial known yet (pairing), start with [name].
         */
        @JvmStatic
        fun createTransport(usbManager: UsbComponentManager, name: String, serial: String?): TransportUtil =
            UsbReaderTransportUtilImpl(
                CoroutineScope(Dispatchers.IO), usbManager, UsbReaderTransport.TransportFactoryImpl(usbManager), name, serial
            )
    }
}
