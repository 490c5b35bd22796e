/*
 * Wraps an Android USB connection so bulk transfers and request-based reads run as interruptible
 * suspend calls, and so close can stop a read that is blocked. Reads are serialized by a mutex and
 * reuse one UsbRequest per endpoint, created on first use. Close sets a flag and cancels the
 * pending request first, then takes the mutex to close every request and the connection.
 */
package app.cardreader.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbRequest
import android.os.Build
import java.nio.ByteBuffer
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UsbDeviceConnectionWrapperImpl(
    private val connection: UsbDeviceConnection
) : UsbDeviceConnectionWrapper {

    private val mutex = Mutex()
    private val requests = mutableMapOf<UsbEndpoint, UsbRequest>()
    @Volatile private var closing = false
    @Volatile private var pending: UsbRequest? = null

    /**
     * Moves the whole array in the endpoint's direction and returns the platform result, a byte
     * count or a negative value on failure.
     */
    override suspend fun bulkTransfer(endpoint: UsbEndpointWrapper, data: ByteArray, timeout: Int) = runInterruptible {
        connection.bulkTransfer(endpoint.getUsbEndpoint(), data, data.size, timeout)
    }

    override suspend fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray? = mutex.withLock {
        val usbEndpoint = endpoint.getUsbEndpoint()
        // If initialize fails, the new request is closed and the read returns null without caching
        // it, so the next read tries again.
        val request = requests.getOrPut(usbEndpoint) {
            UsbRequest().apply {
                val initialized = runInterruptible { initialize(connection, usbEndpoint) }
                if (!initialized) {
                    close()
                    return null
                }
            }
        }
        runInterruptible {
            val buf = ByteBuffer.allocate(endpoint.maxPacketSize)
            // Published before queueing so close, which does not wait for the mutex, can cancel
            // this request.
            pending = request
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request.queue(buf)
            } else {
                request.queue(buf, endpoint.maxPacketSize)
            }
            // Covers a close that ran before pending was set, so requestWait is not left waiting
            // on a live request.
            if (closing) request.cancel()
            // Skip completions of other requests until this one finishes
            var status: UsbRequest?
            do {
                // Blocks until any queued request on this connection completes; null means an
                // error.
                status = connection.requestWait()
            } while (status != null && status != request)
            // Position is the number of bytes received, so 8 bytes give an 8-byte array, and zero
            // bytes give null.
            if (status != null && buf.position() > 0) {
                ByteArray(buf.position()).also {
                    buf.rewind()
                    buf[it]
                }
            } else {
                null
            }
        }
    }

    override fun claimInterface(usbInterface: UsbInterfaceWrapper): Boolean {
        return connection.claimInterface(usbInterface.getUsbInterface(), true)
    }

    override fun releaseInterface(usbInterface: UsbInterfaceWrapper) {
        connection.releaseInterface(usbInterface.getUsbInterface())
    }

    override suspend fun close() {
        closing = true
        // Cancelled outside the mutex because the read holds it while blocked in requestWait.
        pending?.cancel()
        mutex.withLock {
            for (value in requests.values) {
                value.close()
            }
            connection.close()
        }
    }

    fun getConnection(): UsbDeviceConnection {
        return connection
    }

}
