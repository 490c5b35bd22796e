package app.payment4

import apdu.Packet
import app.update.storage.Cipher2
import bluetooth.BluetoothSocket2
import connection.ReaderType2
import kotlinx.coroutines.Dispatchers
import usb.transport.TransportUtil

interface ConnectionController {

    val transportType: ReaderType2?
    val previousTransportType: ReaderType2?
    companion object ConnectionFactory {
        /**
         * Returns the concrete implementation type rather than ConnectionController, wired with
         * Dispatchers.IO and the given socket and transport.
         */
        fun create(socket: BluetoothSocket2, transportUtil: TransportUtil): DatecsReaderTransportNavigatorImpl {
            return DatecsReaderTransportNavigatorImpl(
                Dispatchers.IO,
                socket,
                transportUtil
            )
        }
    }

    /**
     * Results arrive only through the callbacks, not through a return value.
     */
    fun sendCommand(
        packet: Packet,
        transportActivated: Boolean,
        connectingNotification: () -> Unit,
        connected: (Packet) -> Unit,
        onFailed: () -> Unit,
        disconnected: () -> Unit
    )

    /**
     * Both callbacks default to no-ops, so callers may omit either.
     */
    fun disconnect(
        onDisconnected: () -> Unit = { },
        onFailed: () -> Unit = { }
    )

    fun connect(
        onFailed: () -> Unit,
        disconnected: () -> Unit,
        onCancelled: () -> Unit,
        connectionResult: (Packet) -> Unit,
        onDisconnected: () -> Unit,
        retryReceipt: Boolean
    )

    fun setEncryption(processCancellation: Cipher2, onCancelled: () -> Unit)

}
