/*
 * Opens a Bluetooth RFCOMM socket to one device using the Serial Port Profile UUID and exposes its
 * streams as a QuanetroConnection. onConnect blocks the calling thread while it runs the connect
 * attempt under retry(5), with a 30 second timeout on each attempt. onDisconnect closes the socket
 * and streams and resets their fields to null. The streams are set only after connect succeeds,
 * and connectionState turns true only after that. The input is wrapped in a SpyInputStream given
 * onInputStreamRead, which stamps lastActivityTime.
 */
package app.syririo

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import app.zenmelia.QuanetroConnection
import app.util.SpyInputStream
import app.util.retry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

open class BluetoothQuanetroConnection(
    private val bluetoothDevice: BluetoothDevice
) : QuanetroConnection() {

    private var socket: BluetoothSocket? = null
    private var bufferedOutput: OutputStream? = null
    private var rawInput: InputStream? = null
    private var inputReader: SpyInputStream? = null
    private var lastActivityTime = 0L

    private val connectedState = MutableStateFlow(false)

    /**
     * runBlocking blocks the caller until the connect finishes or fails. An existing socket that
     * is still connected makes this return at once; one that is no longer connected is torn down
     * before a new one is made.
     */
    override fun onConnect(): Unit = runBlocking {
        socket?.let {
            if (it.isConnected) return@runBlocking // Already connected
            onDisconnect()
        }

        try {
            Log.d(
                "AndroidQuanetroConn",
                "Connecting to quanetro bluetooth device: ${bluetoothDevice.name} (${bluetoothDevice.address})"
            )
            retry(5) {
                try {
                    withTimeout(30_000L) {
                        // Create and connect socket
                        socket = bluetoothDevice.createRfcommSocketToServiceRecord(sppUuid)?.also { socket ->
                            this@BluetoothQuanetroConnection.socket = socket
                            coroutineScope {
                                // connect() blocks, so it runs on Dispatchers.IO, and awaiting it
                                // leaves this coroutine cancellable by withTimeout.
                                val connecting = async(Dispatchers.IO) { socket.connect() }
                                try {
                                    connecting.await()
                                } catch (e: CancellationException) {
                                    // Cancelling the await does not stop the blocking connect();
                                    // closing the socket makes it abort before the cancellation is
                                    // rethrown.
                                    socket.close()
                                    throw e
                                }
                            }

                            bufferedOutput = BufferedOutputStream(socket.outputStream)
                            rawInput = socket.inputStream
                            inputReader = SpyInputStream(socket.inputStream, ::onInputStreamRead)
                            // Set last, so a collector that sees true finds inputStream and
                            // outputStream already assigned.
                            connectedState.update { true }
                        }
                    }
                } catch (e: Exception) {
                    // Clears the half-opened socket and streams before the exception leaves this
                    // attempt.
                    onDisconnect()
                    throw e
                } finally {
                    // Runs after every attempt, success included, so a connect that takes 2 s
                    // returns after about 3 s.
                    delay(1000)
                }
            }
        } catch (e: SecurityException) {
            throw QuanetroApi.QuanetroException.MissingPermissionsException(e)
        } catch (e: TimeoutCancellationException) {
            // A timeout that escapes retry surfaces as IOException, and the timeout exception is
            // not attached as its cause.
            throw IOException("Socket connect timeout")
        }

        Log.i("AndroidQuanetroConn", "Quanetro bluetooth connection successful")
    }

    /**
     * Each close has its own try, so one failure does not skip the rest, and each field is nulled
     * in finally either way. Only the last caught exception is kept, and it is logged, not
     * rethrown.
     */
    override fun onDisconnect() {
        connectedState.update { false }
        var exception: Throwable? = null
        try {
            socket?.close()
        } catch (e: Exception) {
            exception = e
        } finally {
            socket = null
        }

        try {
            bufferedOutput?.close()
        } catch (e: Exception) {
            exception = e
        } finally {
            bufferedOutput = null
        }

        try {
            inputReader?.close()
        } catch (e: Exception) {
            exception = e
        } finally {
            inputReader = null
        }

        lastActivityTime = 0
        exception?.let {
            Log.d("AndroidQuanetroConn", "Exception in disconnectInternal()", it)
        }
        Log.d("AndroidQuanetroConn", "Connection closed")
    }

    override val connectionState: StateFlow<Boolean> = connectedState.asStateFlow()

    /**
     * Throws IOException until onConnect succeeds, and again after onDisconnect.
     */
    @get:Throws(IOException::class)
    override val inputStream: InputStream get() = inputReader
        ?: throw IOException("No socket connected")

    @get:Throws(IOException::class)
    override val outputStream: OutputStream get() = bufferedOutput
        ?: throw IOException("No socket connected")

    private fun onInputStreamRead() {
        lastActivityTime = System.currentTimeMillis()
    }

    companion object {
        /**
         * Bluetooth Serial Port Profile service UUID.
         */
        val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        /**
         * 00000000-0000-0000-0000-000000000000
         */
        private val nilUuid = UUID.fromString("00000000-0000-0000-0000-000000000000")
    }
}
