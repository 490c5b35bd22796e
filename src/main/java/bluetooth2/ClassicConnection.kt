/*
 * Wraps one classic Bluetooth RFCOMM service on a device as a Characteristic, building on demand
 * one ConnectionImpl that openReader and openStream share until its worker stops. Callbacks from
 * that connection record when it opened and closed. After a close, the next connection's worker
 * waits out a 10-second cooldown before connecting, and a link state of 2 or close cuts that wait
 * short. close marks the object destroyed so later opens throw IOException. Mutable state changes
 * under one lock, and destroyed is volatile so it can also be checked without that lock.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import app.logging.Logger2
import bluetooth.ConnectionLock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ClassicConnection(
    private val device: BluetoothDevice,
    private val serviceUuid: UUID,
    private val options: ConnectionLock
) : Characteristic
{

    override val uuid: UUID get() = serviceUuid

    private val logger: Logger2 = Logger2.classicBluetooth.get(device.address)
    // Zero while no cooldown is pending; otherwise the elapsedRealtime at which the last
    // established connection closed.
    private var lastCloseTime: Long = 0
    private val lock = ReentrantLock()
    private val stateChanged: Condition = lock.newCondition()
    // The connection shared by openReader and openStream; cleared when its worker stops so the
    // next open builds a fresh socket.
    private var connection: DeviceConnection? = null
    @Volatile private var destroyed: Boolean = false

    // An attempt is allowed once 10 seconds have passed since the last close;
    // otherwise waits up to 10 seconds for a signal.
    private fun canTryConnect(): Boolean = lock.withLock {
        val timeAfterLastClose = SystemClock.elapsedRealtime() - lastCloseTime
        // With lastCloseTime at 0 the difference is the whole time since boot, so the check
        // normally passes at once.
        if (timeAfterLastClose > TimeUnit.SECONDS.toMillis(10)) {
            true
        } else {
            // Returns false if the 10 seconds pass with no signal from a link change to state 2 or
            // from close.
            stateChanged.await(10, TimeUnit.SECONDS)
        }
    }

    private fun onConnectionEstablished() {
        lock.withLock {
            lastCloseTime = 0
        }
    }

    private fun onConnectionClosed() {
        lock.withLock {
            // Only the first close after an established connection starts the cooldown, so later
            // closes do not push it back.
            if (lastCloseTime == 0L) {
                lastCloseTime = SystemClock.elapsedRealtime()
                logger.d("Connection closed. Set last time to $lastCloseTime")
            }
            connection = null
        }
    }

    private fun createConnection(): DeviceConnection {
        // Unlocked fast path; the check is repeated under the lock so no connection is made after
        // close has run.
        if (destroyed) {
            throw IOException("Connection is already destroyed")
        }
        lock.withLock {
            if (destroyed) {
                throw IOException("Connection is already destroyed")
            }
            var connection = connection
            // Reusing the existing connection lets a reader and a writer opened together share one
            // socket.
            if (connection == null) {
                // canTryConnect is passed as canWrite, so the new worker thread waits out the
                // cooldown before it connects.
                connection = ConnectionImpl(
                    settings = options,
                    deviceName = device.name ?: device.address,
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuid),
                    onStarted = ::onConnectionEstablished,
                    onStopped = ::onConnectionClosed,
                    canWrite = ::canTryConnect,
                    logger = logger)
                this.connection = connection
            }
            return connection
        }
    }

    override fun onLinkStateChanged(newState: Int)
    {
        logger.d("onLinkStateChanged() state: $newState")
        // Any other state is only logged.
        if (newState != 2)
        {
            return
        }
        lock.withLock {
            this.lastCloseTime = 0
            stateChanged.signalAll()
        }
    }

    override fun close() {
        lock.withLock {
            destroyed = true
            connection?.close()
            connection = null
            // Wakes a worker waiting in canTryConnect; it then finds its connection CLOSED and
            // stops without connecting.
            stateChanged.signalAll()
        }
    }

    // The reader and the writer share the same ConnectionImpl while it is open.
    // An RFCOMM stream has no packet size to negotiate.
    override fun setMtu(mtu: Int) = Unit

    // Blocks until the connect attempt ends and throws IOException if it failed; openStream
    // returns at once and its writes wait instead.
    override fun openReader() = createConnection().open()

    override fun openStream() = createConnection().getServiceFactory()

}
