/*
 * Finds a connected USB reader whose serial number matches. For each connected device,
 * findTransport creates a transport through the factory and asks the reader for its terminal info.
 * It keeps the transport only if the reported host matches the configured exact name or prefix,
 * and closes it otherwise. firstOrNull returns the first match and stops checking further devices.
 */
package usb.transport

import apdu.FrameWriter
import apdu.readTerminalInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import app.logging.Logger
import app.payment4.ConnectionResult
import kotlinx.coroutines.CoroutineScope
import usb.UsbComponentManager
import usb.UsbDeviceInfo
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

class UsbReaderTransportUtilImpl(
    private val scope: CoroutineScope,
    private val usbComponentManager: UsbComponentManager,
    private val factory: UsbReaderTransport.TransportFactory,
    private val namePrefix: String,
    private val exactName: String?,
) : TransportUtil {

    private val logger = Logger.create("UsbReaderTransportUtil")

    /**
     * Suspends until the device flow emits once; the emitted value is discarded.
     */
    override suspend fun awaitDevice() {
        usbComponentManager.devices.first()
    }

    override suspend fun findTransport(): UsbReaderTransport? {
        return usbComponentManager.getConnectedDevices(true).asFlow().let { UsbTransportFlow(it) }
            .firstOrNull()
    }

    /**
     * An exact name, when set, replaces the prefix check; a null serial number, as from a failed
     * read, never matches.
     */
    private fun matchesName(serialNumber: String?): Boolean {
        if (serialNumber == null) return false
        return if (exactName != null)
            (serialNumber == exactName)
        else
            (serialNumber.startsWith(namePrefix))
    }

    private suspend fun readSerialNumber(transport: UsbReaderTransport): String? {
        // Sends one request frame and takes the host field of the parsed terminal info; any result
        // other than Successful gives null.
        return transport.process(FrameWriter(153, 257).withPayload(
            byteArrayOf(195.toByte())
        ).build()).let {
            if (it is ConnectionResult.Successful) {
                readTerminalInfo(it.response).host
            } else {
                null
            }
        }
    }

    private inner class UsbTransportFlow(val upstream: Flow<UsbDeviceInfo>) : Flow<UsbReaderTransport> {
        override suspend fun collect(collector: FlowCollector<UsbReaderTransport>) {
            upstream.collect(UsbTransportCollector(collector))
        }
    }

    // Emits only transports whose reader serial number matches; the others are closed
    private inner class UsbTransportCollector(val downstream: FlowCollector<UsbReaderTransport>) :
        FlowCollector<UsbDeviceInfo> {
        override suspend fun emit(value: UsbDeviceInfo) {
            factory.create(value).let { transport ->
                val matched = try {
                    if (matchesName(readSerialNumber(transport))) {
                        transport
                    } else {
                        transport.close()
                        null
                    }
                } catch (closer: CancellationException) {
                    transport.close()
                    throw closer
                }
                // Emitting outside the try means that a cancellation raised downstream, such as
                // firstOrNull stopping after its match, does not close the transport just handed
                // over.
                if (matched != null) {
                    downstream.emit(matched)
                }
            }
        }
    }
}
