/*
 * Defines a reader connection contract whose operations report their outcomes through callbacks
 * instead of return values, alongside the current and previous transport types. The companion
 * factory builds the concrete navigator on Dispatchers.IO from a Bluetooth socket and a transport
 * helper.
 */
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

    fun sendCommand(
        packet: Packet,
        encrypted: Boolean,
        onNoTransport: () -> Unit,
        onResponse: (Packet) -> Unit,
        onFailure: () -> Unit,
        onSent: () -> Unit
    )

    /**
     * Both callbacks default to empty lambdas, so callers can disconnect without handling either
     * outcome.
     */
    fun disconnect(
        onNoTransport: () -> Unit = { },
        onDisconnected: () -> Unit = { }
    )

    /**
     * No handler has a default here, so callers must supply every callback and the checkBetter
     * flag.
     */
    fun connect(
        onBluetooth: () -> Unit,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onPacket: (Packet) -> Unit,
        onBetterTransport: () -> Unit,
        checkBetter: Boolean
    )

    fun setEncryption(cipher: Cipher2, onNoTransport: () -> Unit)

}
