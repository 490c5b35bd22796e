package usb.transport

import app.payment4.PaymentProcessor

/** The USB side of a V2 reader's link: the transport navigator waits for the reader's USB device and takes its transport. */
interface TransportUtil {

    /** Suspends until a USB device of this reader is attached. */
    suspend fun awaitDevice()

    /** The transport of this reader's attached USB device, or null when none is attached. */
    suspend fun findTransport(): PaymentProcessor?
}
