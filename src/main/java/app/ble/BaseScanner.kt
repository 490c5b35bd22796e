/*
 * Shares one Bluetooth LE scan among many callers and gives each caller a blocking iterator over
 * what the scan reports. startScan returns an iterator and posts enqueueScan to the dispatcher,
 * which asks the controller to start scanning; once the controller's state reports
 * LowEnergyScanning, tryStartScan starts the hardware scan. Found devices, lost devices and errors
 * go into a results list that iterators read under the same lock and condition. Closing an
 * iterator posts releaseScan, and the last release stops the scan after an 800 ms grace period
 * unless a new caller arrives.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import app.logging.Logger2
import app.observable.Observer
import app.sdk.info.Clock
import app.thread.Dispatcher
import bluetooth.Advertisement
import bluetooth.CommandingController
import bluetooth.DeviceController
import bluetooth.ScanEventType
import bluetooth.ScanFilter
import bluetooth.ScanIterator
import bluetooth.ScanSource
import bluetooth.ble
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock

/**
 * Subclasses supply startHardwareScan and stopHardwareScan; addDevice, removeDevice and setError
 * feed the shared results list that every iterator reads.
 */
abstract class BaseScanner(

    private val state: CommandingController,
    private val dispatcher: Dispatcher,
    private val clock: Clock) : ScanSource {

    // 0 = stopped, 1 = stop pending, 2 = scanning
    private var scanState: Int = 0
    /**
     * True while the running hardware scan was started with a single caller's filter, so a second
     * caller makes enqueueScan restart it without a filter.
     */
    private var restartPending = false
    /**
     * Read by polling threads without the lock; while it is true, pollNanos returns null at once.
     */
    @Volatile
    private var bluetoothDisabled = false
    /**
     * Guards results, and the condition wakes waiting iterators on each new event, error, close or
     * stop.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private val results: MutableList<BleScanEvent> = ArrayList()
    /**
     * One entry per startScan call, and List.remove drops only one occurrence, so a filter
     * registered twice needs two releases before the scan can stop.
     */
    private val usages: MutableList<ScanFilter> = ArrayList()
    /**
     * Scan generation: each iterator records it when created, and stopScan replaces it with a new
     * clock reading, which ends the poll loop of every iterator made before that stop.
     */
    @Volatile
    private var startedAt = clock.elapsedMillis().toInt()

    init {

        // Working clears the disabled flag, Disabled sets it and stops a running scan,
        // LowEnergyScanning starts the hardware scan, and StoppingLowEnergyScan stops a running
        // scan and drops all callers.
        state.state.addObserverWithContext(object : Observer<DeviceController.State> {

            override fun onEvent(value: DeviceController.State) {

                if (value is DeviceController.State.Working) {

                    this@BaseScanner.markBluetoothOn()
                } else if (value is DeviceController.State.LowEnergyScanning) {

                    this@BaseScanner.tryStartScan()
                } else if (value is DeviceController.State.StoppingLowEnergyScan) {

                    this@BaseScanner.cancelPendingStop()
                } else if (value is DeviceController.State.Disabled) {

                    this@BaseScanner.markBluetoothOff()
                }
            }
        }, dispatcher)
    }

    /**
     * The iterator is built before enqueueScan runs on the dispatcher, so it carries the
     * generation current at this call.
     */
    override fun startScan(filter: ScanFilter): ScanIterator {

        val iterator = ScanResultIterator(filter, this.startedAt)
        dispatcher.post { this.enqueueScan(filter) }
        return iterator
    }

    /**
     * These ScanSource callbacks are not part of this class's path; both throw AssertionError.
     */
    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {

        throw AssertionError("Should never be called")
    }

    override fun onScanStopped() {

        throw AssertionError("Should never be called")
    }

    /**
     * Either restarts a single-filter scan without a filter so it serves all callers, or asks the
     * controller to start scanning and leaves the hardware start to tryStartScan.
     */
    fun enqueueScan(filter: ScanFilter) {

        usages.add(filter)

        // A restart is needed when the running or stop-pending scan is filtered for one caller.
        // The new scan runs unfiltered.
        if ((scanState == 2 || scanState == 1) && restartPending) {

            stopHardwareScan()
            if (startHardwareScan(null)) {

                restartPending = false
            } else {

                // scanState is set to 0 first so stopScan does not stop the hardware a second
                // time; it still clears results, ends iterators and tells the controller to stop.
                scanState = 0
                stopScan()
            }
        } else {

            // Also sent when an unfiltered scan is already running; tryStartScan then returns at
            // once because scanState is 2.
            state.send(CommandingController.Command.StartLowEnergyScan)
        }
    }

    fun addDevice(device: Advertisement) : Boolean {

        lock.lock()

        try {

            // Any older found or lost entry for the same address is dropped, so the list holds
            // only the latest event per device.
            results.removeAll { result -> result.event?.item?.address == device.address}
            results.add(BleScanEvent(SystemClock.elapsedRealtime(), bluetooth.ScanEvent(ScanEventType.DeviceFound, device)))
            condition.signalAll()
        } finally {

            lock.unlock()
        }
        // Always returns true.
        return true
    }

    fun removeDevice(device: Advertisement) : Boolean {

        lock.lock()

        try {

            // Same replacement as addDevice, but the new entry reports the device as lost.
            results.removeAll { result -> result.event?.item?.address == device.address}
            results.add(BleScanEvent(SystemClock.elapsedRealtime(), bluetooth.ScanEvent(ScanEventType.DeviceLost, device)))
            condition.signalAll()
        } finally {

            lock.unlock()
        }
        return true
    }

    fun setError(e: Exception) : Boolean {

        lock.lock()

        try {

            // Every pending event is dropped and only the failure stays, so each iterator that
            // reaches it throws IOException from pollNanos.
            results.clear()
            results.add(BleScanEvent(SystemClock.elapsedRealtime(), exception = e))
            condition.signalAll()
        } finally {

            lock.unlock()
        }
        return true
    }

    fun releaseScan(filter: ScanFilter) {

        usages.remove(filter)
        // Other callers still hold the scan, so it keeps running.
        if (!usages.isEmpty()) {

            return
        }
        if (scanState == 2) {

            // Marks stop pending; the hardware keeps scanning during the 800 ms delay.
            scanState = 1

            dispatcher.postDelayed("ble-scanner-stop", 800L, TimeUnit.MILLISECONDS) {

                // Checked again after the delay: a caller that arrived in the meantime keeps the
                // scan, and the scanState 1 check skips the stop if a stop already happened or
                // tryStartScan set the state back to 2.
                if (usages.isEmpty()) {

                    if (scanState == 1) {

                        stopScan()
                    }
                } else
                    scanState = 2
            }
        }
    }

    /**
     * Returns false when the scan cannot start; null is passed whenever more than one caller is
     * registered.
     */
    abstract fun startHardwareScan(filter: ScanFilter?): Boolean

    abstract fun stopHardwareScan()

    private fun markBluetoothOff() {

        bluetoothDisabled = true
        // Bluetooth going off also stops a running scan and drops its callers.
        cancelPendingStop()
    }

    private fun tryStartScan() {

        if (this.scanState == 2) {

            return
        } else if (this.scanState == 1) {

            // A stop was pending and the hardware still runs, so only the state goes back to
            // scanning.
            scanState = 2
        } else if (this.usages.isEmpty()) {

            // Every caller left before the scan started: none runs, and the controller goes back
            // to Working (a waiting connection needs it).
            state.send(CommandingController.Command.StopLowEnergyScan)
        } else {

            // Worked case: one caller passes its filter and sets restartPending to true; two
            // callers pass null and set it to false.
            val filter = if (this.usages.size == 1) this.usages.first() else null
            if (startHardwareScan(filter)) {

                scanState = 2
                restartPending = filter != null
            } else {

                Logger2.ble.warn("Failed to start low energy scanning")
                stopScan()
            }
        }
    }

    /**
     * Order: the hardware stops only if a scan ran, a new generation ends every open iterator's
     * loop, results are cleared and waiters woken under the lock, then the controller is told to
     * stop.
     */
    private fun stopScan() {

        if (scanState != 0) {

            this.stopHardwareScan()
        }

        scanState = 0
        this.startedAt = this.clock.elapsedMillis().toInt()
        this.lock.lock()

        try {

            this.results.clear()
            this.condition.signalAll()
        } finally {

            this.lock.unlock()
        }
        this.state.send(CommandingController.Command.StopLowEnergyScan)
    }

    private fun cancelPendingStop() {

        // Acts only while scanning (state 2); in states 0 and 1 it does nothing.
        if (this.scanState < 2) {

            return
        }
        this.scanState = 1
        // Dropping all callers means a later releaseScan finds the list empty and schedules
        // nothing.
        this.usages.clear()
        this.stopScan()
    }

    private fun markBluetoothOn() {

        this.bluetoothDisabled = false
    }

    /**
     * Each iterator keeps its own cursor into the shared list, and lastTimestamp and lastAddress
     * mark the last event returned so it is not returned twice after the list changes.
     */
    inner class ScanResultIterator(private val usage: ScanFilter, private val scanGeneration: Int) : ScanIterator {

        private var closed = false
        private var lastTimestamp= Long.MIN_VALUE
        private var lastAddress: String? = null
        /**
         * Starts past any list size, so the first poll rewinds to the start of the list.
         */
        private var index = Int.MAX_VALUE

        override fun next(): bluetooth.ScanEvent? {

            // A zero timeout means wait with no limit (condition.await), not a check that returns
            // at once.
            return this.pollNanos(0L)
        }

        override fun poll(timeout: Long, unit: TimeUnit)  : bluetooth.ScanEvent? {

            return pollNanos(unit.toNanos(timeout))
        }

        /**
         * Returns the next event matching this caller's filter, or null once Bluetooth is off, the
         * iterator is closed or the scan generation has changed; throws IOException on an error
         * entry and TimeoutException when the wait runs out.
         */
        fun pollNanos(timeoutNanos: Long): bluetooth.ScanEvent? {

            if (bluetoothDisabled) {

                Logger2.ble.debug("Bluetooth disabled, ignoring scan attempt")
                return null
            } else {

                lock.lock()

                var remaining = timeoutNanos

                try {

                    while (!closed && startedAt == scanGeneration) {

                        val event = if (results.isEmpty()) {

                            null
                        } else {

                            // The list was trimmed or rebuilt, so resume right after the last returned event
                            if (index >= results.size) {

                                index = results.lastIndex

                                // Example: timestamps 100, 200, 300 with lastTimestamp 200 move
                                // the index from 2 back to 1, and the entry at 200 is then skipped
                                // if it is the one already returned.
                                while (index > 0 && results[index].timestamp > lastTimestamp) {

                                    index--
                                }
                            }

                            var event: BleScanEvent? = null
                            var result: bluetooth.ScanEvent? = null

                            while (true) {

                                if (index >= results.size) {

                                    result = null
                                    break
                                }

                                // The index advances before the checks, so skipped and failing
                                // entries are passed over on the next read.
                                event = results[index++]
                                if (event.exception != null) {

                                    throw IOException("Scan attempt failed", event.exception)
                                }

                                result = event.event
                                if (result == null) {

                                    continue
                                }

                                if (!usage.matches(result.item)) {

                                    continue
                                }

                                // Skips only the entry already returned, identified by the same
                                // timestamp and address.
                                if (lastTimestamp != event.timestamp || lastAddress != result.item.address) {

                                    break
                                }
                            }

                            if (result != null) {

                                lastTimestamp = event!!.timestamp
                                lastAddress = result.item.address
                            }
                            result
                        }

                        if (event != null) {

                            return event
                        } else if (timeoutNanos == 0L) {

                            condition.await()
                        } else {

                            // remaining holds what awaitNanos left; a negative value means the
                            // previous wait used up the timeout.
                            if (remaining < 0L) {

                                throw TimeoutException()
                            }

                            remaining = condition.awaitNanos(remaining)
                        }
                    }

                    return null
                } finally {

                    lock.unlock()
                }
            }
        }

        /**
         * Idempotent: a second close returns early, so releaseScan is posted once; waking waiters
         * lets their polls see closed and return null.
         */
        override fun close() {

            lock.lock()

            try {

                if (closed) {

                    return
                }

                closed = true
                condition.signalAll()
            } finally {

                lock.unlock()
            }

            dispatcher.post { releaseScan(usage) }
        }
    }
}
