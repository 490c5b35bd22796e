/*
 * Runs a classic Bluetooth scan on behalf of any number of ScanAttempt readers. The commanding
 * controller's state, observed on the dispatcher, starts and stops the scanner. Found devices are
 * appended to a shared list under a lock, and the condition wakes blocked readers. Each attempt
 * keeps its own read position and stamp. A stop changes the stamp and ends all current attempts.
 * The first attempt opened asks the controller to start the scan, and closing the last one stops
 * the scanner.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import app.logging.Logger2
import app.observable.Observer
import app.sdk.info.BluetoothConfig
import app.sdk.info.Clock
import app.thread.Dispatcher
import bluetooth.CommandingController
import bluetooth.DeviceController.State
import bluetooth.DeviceController.State.ClassicScanning
import bluetooth.DeviceController.State.Disabled
import bluetooth.DeviceController.State.StoppingClassicScan
import bluetooth.DeviceController.State.Working
import bluetooth.ScanEvent
import bluetooth.ScanEventType
import bluetooth.ScanFilter
import bluetooth.ScanIterator
import bluetooth.ScanSource
import bluetooth.scanner
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ClassicScanner (

    private val commandingController: CommandingController,
    private val dispatcher: Dispatcher,
    private val scanner: Scanner = AndroidClassicScanner(),
    private val config: Clock = BluetoothConfig.DEFAULT.clock() ) : ScanSource {

    // 2 while the scanner runs
    @Volatile
    private var state = 0

    /**
     * Number of open ScanAttempts, which decides when the scan is started and stopped.
     */
    private val attempts = AtomicInteger()
    /**
     * Set true when the controller reports Disabled and false on Working. While it is true, every
     * next() returns null.
     */
    @Volatile
    private var enabled = false

    /**
     * The lock guards events and state changes. The condition wakes readers blocked in next().
     */
    private val lock = ReentrantLock()
    private val events = ArrayList<ClassicScanEvent>()
    private val condition = lock.newCondition()

    /**
     * Stamp taken from elapsed milliseconds at each stop. An attempt holding an older stamp ends
     * and returns null.
     */
    @Volatile
    private var restartCount = config.elapsedMillis().toInt()

    init {
        // Runs on the dispatcher: Working clears enabled, ClassicScanning starts the scanner,
        // StoppingClassicScan stops it, and Disabled sets enabled and stops it.
        commandingController.state.addObserverWithContext(object : Observer<State> {
            override fun onEvent(value: State) {
                if (value is Working) {
                    onDisabled()
                } else if(value is ClassicScanning) {
                    startScan()
                } else if(value is StoppingClassicScan) {
                    stopScan()
                } else if (value is Disabled) {
                    onEnabled()
                }
            }
        }, dispatcher)
    }
    private fun onEnabled() {
        enabled = true
        stopScan()
    }

    private fun onDisabled() {
        enabled = false
    }

    /**
     * Called when an attempt closes. Only when the count falls to 0 are the buffered events
     * dropped and the scanner stopped.
     */
    private fun onReleased() {
        val left = attempts.decrementAndGet()
        if (left == 0) {
            lock.withLock {
                state = 1
                events.clear()
            }
            scanner.stop()
        }
    }

    private fun startScan() {
        // Checked first without the lock, then again under it, so only one caller moves state to 2
        // and starts the scanner.
        if(state == 2) {
            return
        }
        lock.withLock {
            if(state == 2) {
                return
            }
            state = 2
        }
        if (scanner.start()) {
            Logger2.scanner.info("Classic bluetooth scanner started")
        } else {
            // If the start fails, StopClassicScan is sent later on the dispatcher and state stays
            // at 2.
            dispatcher.dispatch {
                commandingController.send(CommandingController.Command.StopClassicScan)
            }
            Logger2.scanner.info("Can't start classic bluetooth scanner")
        }
    }

    private fun stopScan() {
        if (state < 2) { //already stopped
            return
        }
        lock.withLock {
            if (state < 2) {
                return
            }
            // A new stamp plus signalAll wakes every waiting reader. Each sees the stamp mismatch
            // and returns null.
            restartCount = config.elapsedMillis().toInt()
            events.clear()
            condition.signalAll()
            state = 1
        }
        scanner.stop()
    }

    /**
     * The attempt captures the current stamp. Only the open that raises the count from 0 to 1
     * sends StartClassicScan.
     */
    override fun startScan(filter: ScanFilter): ScanIterator {
        restartCount
            .let {
                ScanAttempt(it)
            }
        .also {
            if (attempts.incrementAndGet() == 1) {
                commandingController.send(CommandingController.Command.StartClassicScan)
            }
        }
        .also {
            return it;
        }
    }

    override fun onDeviceFound(scannedDevice: BluetoothDevice, rssi: Short) {
        lock.withLock {
            // A dual-mode device is skipped if an event with the same address is already buffered.
            if (scannedDevice.type == BluetoothDevice.DEVICE_TYPE_DUAL) { //skip dual-mode devices already reported
                events.forEach { event ->
                    if(event.event?.item?.address == scannedDevice.address) {
                        return
                    }
                }
            }
            // Events stay in the list until a stop or the last close, so every attempt reads all
            // of them in order from its own position.
            events.add(ScanEvent(ScanEventType.DeviceFound, ScannedDevice(scannedDevice, rssi)).let(::ClassicScanEvent))
            condition.signalAll()
        }
    }

    override fun onScanStopped() {
        Logger2.scanner.info("Classic bluetooth scanner stopped by system")
        // While attempts are still open the scanner is restarted. If the restart fails, an error
        // event is queued so readers throw.
        if (attempts.get() != 0 ) {
            if (scanner.start()) {
                Logger2.scanner.info("Classic bluetooth scanner successfully restarted")
                return
            } else {
                lock.withLock {
                    events.add(ClassicScanEvent(
                       null,
                        IOException("Can't restart scanning"),
                    ))
                    condition.signalAll()
                }
            }
        }
        // Reached when no attempt is open or the restart failed.
        commandingController.send(CommandingController.Command.StopClassicScan)
        state = 0
        Logger2.scanner.info("Classic bluetooth scanner stopped")
    }

    inner class ScanAttempt(val restartCount: Int) : ScanIterator {

        private var position = 0
        private var closed = false

        override fun next(): ScanEvent? {
            return next(0)
        }

        override fun poll(timeout: Long, unit: TimeUnit) =
            next(unit.toNanos(timeout))

        /**
         * timeout is in nanoseconds, and 0 means wait with no limit; poll(2, SECONDS) passes
         * 2_000_000_000.
         */
        fun next(timeout: Long): ScanEvent? {

            if(enabled) {
                Logger2.scanner.info("Bluetooth disabled, ignoring scan attempt")
                return null
            }

            var left = timeout

            lock.lock()
            try {
                // The loop exits and returns null once this attempt is closed or a stop has
                // changed the stamp.
                while (!closed && this@ClassicScanner.restartCount == restartCount) {
                    if (position < events.size) {
                        events[position++].run {
                            // position has already moved past an error event, so a later call
                            // continues with the next event.
                            exception?.let {
                                throw IOException("Scan attempt failed", it)
                            } ?: return event
                        }
                    } else if (timeout == 0L) {
                        condition.await()
                    } else if (left < 0) {
                        throw TimeoutException()
                    } else {
                        // awaitNanos returns the time left. A negative value makes the next pass
                        // throw TimeoutException if nothing new has arrived.
                        left = condition.awaitNanos(left)
                    }
                }
            } finally {
                lock.unlock()
            }
            return null
        }

        /**
         * Close can be called more than once. signalAll wakes a reader blocked in another thread
         * so it returns null, and onReleased runs outside the lock.
         */
        override fun close() {
            lock.withLock {
                if (closed) {
                    return
                }
                closed = true
                condition.signalAll()
            }
            onReleased()
        }
    }
}
