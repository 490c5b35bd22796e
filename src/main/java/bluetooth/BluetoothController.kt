/*
 * Runs the Bluetooth lifecycle as a state machine: each request or platform event becomes a
 * Command, send feeds it through reduce inside state.update, and mutate tells stateHandler when
 * the state leaves or re-enters Stopped. reduce hands the current State to one reducer per state
 * type. The Stopping states wrap the state to enter once a scan has ended, and Bonding and
 * Connecting wrap the state to return to. The class also keeps a lock-guarded map of one classic
 * or low energy peripheral per address, gates scans on permissions, and on Android 12+ polls
 * Bluetooth permissions every 250 ms between start and stop.
 */
package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import app.ble.GattScanner
import app.ble.LowEnergyScanner
import app.ble.ScanFilters
import app.logging.Logger2
import app.observable.MutableValue
import app.sdk.info.ApiLevel
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import bluetooth2.BluetoothCharacteristicFactory
import bluetooth2.ClassicScanner
import bluetooth2.Peripheral
import bluetooth2.ServiceFactoryImpl
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * scheduler defaults to DeviceController.tag. scanSettings is derived from the API level. Both are
 * passed on to the scanners, and the scheduler also goes to every ConnectionLockImpl.
 */
internal class BluetoothController(
    private val context: Context,
    private val environment: BluetoothConfig,
    private val stateHandler: StateHandler,
    private val scheduler: Dispatcher = DeviceController.tag,
    private val scanSettings: ScanSettings = ScanFilters.getScanSettings(environment.apiLevel)
) : CommandingController,
    ConnectionWaiter {

    /**
     * Starts in Stopped. ::mutate is handed over as the change hook, and its two State parameters
     * are read as the old and new state. Within this class, only send updates the value.
     */
    override val state = MutableValue.create<DeviceController.State>(
            DeviceController.State.Stopped,
            ::mutate
    )

    /**
     * Handles the state while a classic scan is being stopped. previous is the state to enter once
     * StopClassicScan arrives, and most commands only rewrite that target. Example:
     * StoppingClassicScan(Working) plus Connect("A") gives StoppingClassicScan(Connecting("A",
     * Working)), and StopClassicScan then yields Connecting("A", Working). A Stopped target is
     * never replaced by Bond, Connect or a scan start.
     */
    private fun reduceWrappedState(
        current: DeviceController.State.StoppingClassicScan,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.Pause ->
            if (current.previous is DeviceController.State.Stopped) current
            else DeviceController.State.StoppingClassicScan(DeviceController.State.Stopped)
        is CommandingController.Command.Resume ->
            if (current.previous is DeviceController.State.Stopped)
                // Resume revives only a Stopped target, and it becomes Working. Any other target
                // is kept as it is.
                DeviceController.State.StoppingClassicScan(DeviceController.State.Working)
            else current
        is CommandingController.Command.Bond ->
            if (current.previous is DeviceController.State.Stopped || current.previous is DeviceController.State.Bonding) {
                // A pending bond is not replaced, and neither is a Stopped target, so the earlier
                // request stays queued behind the scan stop.
                current
            } else {
                DeviceController.State.StoppingClassicScan(
                        DeviceController.State.Bonding(action.address, action.bonder, DeviceController.State.Working)
                )
            }
        is CommandingController.Command.Connect ->
            if (current.previous is DeviceController.State.Stopped ||
                    current.previous is DeviceController.State.LowEnergyScanning ||
                    current.previous is DeviceController.State.ClassicScanning ||
                    current.previous is DeviceController.State.Bonding) {
                // A Connecting target is not in this list, so a second Connect replaces it with
                // one for the new address.
                current
            } else {
                DeviceController.State.StoppingClassicScan(
                        DeviceController.State.Connecting(action.address, DeviceController.State.Working)
                )
            }
        is CommandingController.Command.StartLowEnergyScan ->
            if (current.previous is DeviceController.State.Stopped ||
                    current.previous is DeviceController.State.Connecting ||
                    current.previous is DeviceController.State.Bonding ||
                    current.previous is DeviceController.State.LowEnergyScanning ||
                    current.previous is DeviceController.State.ClassicScanning) {
                current
            } else {
                DeviceController.State.StoppingClassicScan(
                        DeviceController.State.LowEnergyScanning
                )
            }
        is CommandingController.Command.StopLowEnergyScan ->
            if (current.previous is DeviceController.State.LowEnergyScanning) {
                // StopLowEnergyScan only matters when the queued target is a low energy scan. It
                // swaps that target for Working, and the classic scan stop is still awaited.
                DeviceController.State.StoppingClassicScan(DeviceController.State.Working)
            } else current
        is CommandingController.Command.StartClassicScan ->
            if (current.previous is DeviceController.State.Stopped || current.previous is DeviceController.State.Connecting ||
                    current.previous is DeviceController.State.Bonding ||
                    current.previous is DeviceController.State.ClassicScanning || current.previous is DeviceController.State.LowEnergyScanning) {
                current
            } else {
                // Starting a classic scan is queued, not started, so the scanner is never
                // restarted before the old scan has reported its stop.
                DeviceController.State.StoppingClassicScan(
                        DeviceController.State.ClassicScanning
                )
            }
        is CommandingController.Command.PermissionChange ->
            if (hasBluetoothPermissions()) current else DeviceController.State.Denied
        is CommandingController.Command.StopClassicScan -> current.previous
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.Connected -> current
        is CommandingController.Command.BondState -> current
    }

    /**
     * Mirrors reduceWrappedState for a low energy scan being stopped: StopLowEnergyScan releases
     * previous. StopClassicScan only turns a queued ClassicScanning target into Working. Example:
     * StoppingLowEnergyScan(Stopped) plus Resume gives StoppingLowEnergyScan(Working), which
     * becomes Working once the stop arrives.
     */
    private fun reduceDoubleWrappedState(
        current: DeviceController.State.StoppingLowEnergyScan,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.Pause ->
            if (current.previous is DeviceController.State.Stopped) current
            else DeviceController.State.StoppingLowEnergyScan(DeviceController.State.Stopped)
        is CommandingController.Command.Resume ->
            if (current.previous is DeviceController.State.Stopped)
                DeviceController.State.StoppingLowEnergyScan(DeviceController.State.Working)
            else current
        is CommandingController.Command.Bond ->
            if (current.previous is DeviceController.State.Stopped || current.previous is DeviceController.State.Bonding) {
                current
            } else {
                DeviceController.State.StoppingLowEnergyScan(
                        DeviceController.State.Bonding(action.address, action.bonder, DeviceController.State.Working)
                )
            }
        is CommandingController.Command.Connect ->
            if (current.previous is DeviceController.State.Stopped ||
                    current.previous is DeviceController.State.LowEnergyScanning ||
                    current.previous is DeviceController.State.ClassicScanning ||
                    current.previous is DeviceController.State.Bonding) {
                current
            } else {
                DeviceController.State.StoppingLowEnergyScan(
                        DeviceController.State.Connecting(action.address, DeviceController.State.Working)
                )
            }
        is CommandingController.Command.StartLowEnergyScan ->
            if (current.previous is DeviceController.State.Stopped ||
                    current.previous is DeviceController.State.Connecting ||
                    current.previous is DeviceController.State.Bonding ||
                    current.previous is DeviceController.State.LowEnergyScanning ||
                    current.previous is DeviceController.State.ClassicScanning) {
                current
            } else {
                DeviceController.State.StoppingLowEnergyScan(
                        DeviceController.State.LowEnergyScanning
                )
            }
        is CommandingController.Command.StartClassicScan ->
            if (current.previous is DeviceController.State.Stopped ||
                    current.previous is DeviceController.State.LowEnergyScanning ||
                    current.previous is DeviceController.State.ClassicScanning ||
                    current.previous is DeviceController.State.Connecting ||
                    current.previous is DeviceController.State.Bonding) {
                current
            } else {
                DeviceController.State.StoppingLowEnergyScan(
                        DeviceController.State.ClassicScanning
                )
            }
        is CommandingController.Command.PermissionChange ->
            if (hasBluetoothPermissions()) current else DeviceController.State.Denied
        is CommandingController.Command.StopLowEnergyScan -> current.previous
        is CommandingController.Command.StopClassicScan ->
            if (current.previous is DeviceController.State.ClassicScanning) {
                // The wrapper is kept so the low energy stop is still awaited. Only the queued
                // classic scan is dropped.
                DeviceController.State.StoppingLowEnergyScan(DeviceController.State.Working)
            } else current
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.Connected -> current
        is CommandingController.Command.BondState -> current
    }

    /**
     * Working is the idle enabled state. It starts scans, bonds and connections at once, and
     * Bonding and Connecting keep this Working as the state to return to. Resume and
     * PermissionChange recheck the Bluetooth permissions and fall to Denied if they are gone.
     */
    private fun reduceEnabledState(
        current: DeviceController.State.Working,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.Pause -> DeviceController.State.Stopped
        is CommandingController.Command.Resume -> if (hasBluetoothPermissions()) current else DeviceController.State.Denied
        is CommandingController.Command.Bond -> DeviceController.State.Bonding(
                action.address,
                action.bonder,
                current
        )
        is CommandingController.Command.StartLowEnergyScan -> DeviceController.State.LowEnergyScanning
        is CommandingController.Command.StartClassicScan -> DeviceController.State.ClassicScanning
        is CommandingController.Command.Connect -> DeviceController.State.Connecting(action.address, current)
        is CommandingController.Command.StopLowEnergyScan -> current
        is CommandingController.Command.StopClassicScan -> current
        is CommandingController.Command.PermissionChange -> if (hasBluetoothPermissions()) current else DeviceController.State.Denied
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.Connected -> current
        is CommandingController.Command.BondState -> current
    }

    /**
     * Schedules a one-shot task under a fixed tag. doCheckPermission re-arms it every 250 ms, and
     * cancelPermissionCheck cancels the same tag.
     */
    private fun scheduleCheckPermission() {
        scheduler.schedule("BLUETOOTH_PERMISSION_CHECK_TAG", 250, TimeUnit.MILLISECONDS) {
            doCheckPermission()
        }
    }

    /**
     * Cancels by the same tag that scheduleCheckPermission uses, so the next queued check is
     * dropped.
     */
    private fun cancelPermissionCheck() {
        scheduler.cancel("BLUETOOTH_PERMISSION_CHECK_TAG")
    }

    // Polls the Bluetooth permissions and reports a change, then schedules the next check
    private fun doCheckPermission() {
        // hasPermissions holds the last seen result, so a command is sent only when it flips.
        // Example: a revoked BLUETOOTH_SCAN sets it to false, and the PermissionChange sent next
        // moves Working to Denied.
        if (hasPermissions != hasBluetoothPermissions()) {
            hasPermissions = hasBluetoothPermissions()
            send(CommandingController.Command.PermissionChange)
        }
        // Re-armed whether or not anything changed, which keeps the poll running until stop.
        scheduleCheckPermission()
    }

    /**
     * Below Android 12 it always returns true, because BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
     * runtime permissions only from Android 12. On Android 12+ both must be granted. The API-level
     * branch guards the checkSelfPermission calls that lint flags.
     */
    @SuppressLint("NewApi")
    private fun hasBluetoothPermissions() = if (!environment.apiLevel.isAtLeast(ApiLevel.Android12)) {
        true
    } else {
        context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Under lock, returns the existing entry for the address, or builds a GattScanner with its own
     * ConnectionLockImpl. It throws AssertionError when the adapter cannot find the device. An
     * address already held by a classic Peripheral throws IllegalStateException instead.
     */
    private fun getOrCreateLowEnergyPeripheral(address: String): BluetoothSocket2 {
        lock.withLock {
            // getOrPut runs the builder only when the address is missing. A builder that throws
            // leaves no entry behind, so a later call retries the lookup.
            val peripheral = devices.getOrPut(address) {
                val adapter = environment.adapter.findDevice(address)
                        ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                GattScanner.create(
                        context, this, lowEnergyScanner,
                        ConnectionLockImpl(adapter.address, this, scheduler), adapter,
                )
            }
            if (peripheral is Peripheral) error("Classic peripheral with the same MAC address was already created")
            return peripheral
        }
    }

    /**
     * Classic counterpart of getOrCreateLowEnergyPeripheral. It builds a Peripheral whose
     * characteristic factory gets its own ConnectionLockImpl for the address.
     */
    private fun getOrCreateClassicPeripheral(address: String): BluetoothSocket2 {
        lock.withLock {
            val peripheral = devices.getOrPut(address) {
                val adapter = environment.adapter.findDevice(address)
                        ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                Peripheral.Factory.createWithDefaults(
                        Peripheral.factory,
                        this,
                        environment.adapter,
                        adapter,
                        ServiceFactoryImpl(
                                BluetoothCharacteristicFactory(
                                        adapter,
                                        ConnectionLockImpl(adapter.address, this, scheduler)
                                )
                        ),
                        null, null, 0, null, 0xF0, null
                )
            }
            // Both kinds share one map keyed by address. A low energy entry for the same address
            // therefore blocks a classic one rather than being overwritten.
            if (peripheral is GattScanner) error("BLE with the same MAC address was already created")
            return peripheral
        }
    }

    /**
     * Handles Bonding. A Bonded command for the bonding address returns previous, and one for any
     * other address is ignored. Scan commands rewrite previous so the scan follows the bond.
     * Example: Bonding("A", b, Working) plus StartLowEnergyScan gives Bonding("A", b,
     * LowEnergyScanning), and Bonded("A") then yields LowEnergyScanning. Pause drops the bond and
     * goes straight to Stopped.
     */
    private fun reduceConnectingState(
        current: DeviceController.State.Bonding,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.Pause -> DeviceController.State.Stopped
        is CommandingController.Command.Resume -> current
        is CommandingController.Command.PermissionChange -> if (hasBluetoothPermissions()) current else DeviceController.State.Denied
        is CommandingController.Command.Bonded ->
            if (action.address == current.address) current.previous else current
        is CommandingController.Command.BondState -> {
            if (action.address == current.address) {
                // The bonder sees bond-state updates for its own address only, posted out of
                // state.update: its waiter holds the bonder's lock while it touches the state.
                scheduler.post { current.bonder.onBondStateChanged(action.state) }
            }
            // BondState never changes the state. It only reaches the bonder.
            current
        }
        is CommandingController.Command.Bond -> current
        is CommandingController.Command.Connect -> current
        is CommandingController.Command.StartLowEnergyScan ->
            DeviceController.State.Bonding(current.address, current.bonder, DeviceController.State.LowEnergyScanning)
        is CommandingController.Command.StopLowEnergyScan -> if (current.previous is DeviceController.State.LowEnergyScanning) {
            // Undoes only a queued low energy scan. Any other queued target stays.
            DeviceController.State.Bonding(current.address, current.bonder, DeviceController.State.Working)
        } else current
        is CommandingController.Command.StartClassicScan -> DeviceController.State.Bonding(
                current.address,
                current.bonder,
                DeviceController.State.ClassicScanning
        )
        is CommandingController.Command.StopClassicScan -> if (current.previous is DeviceController.State.ClassicScanning) {
            DeviceController.State.Bonding(current.address, current.bonder, DeviceController.State.Working)
        } else current
        is CommandingController.Command.Connected -> current
    }

    /**
     * Handles ClassicScanning. Pause and Bond go through StoppingClassicScan, so the scan's end is
     * awaited before the next state. StopClassicScan goes straight to Working. Connect and further
     * scan starts are ignored while the scan runs.
     */
    private fun reduceScanningState(
        current: DeviceController.State.ClassicScanning,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.Pause -> DeviceController.State.StoppingClassicScan(
                DeviceController.State.Stopped
        )
        is CommandingController.Command.Bond -> DeviceController.State.StoppingClassicScan(
                DeviceController.State.Bonding(
                        action.address,
                        action.bonder,
                        DeviceController.State.Working
                )
        )
        is CommandingController.Command.StartClassicScan -> current
        is CommandingController.Command.StartLowEnergyScan -> current
        is CommandingController.Command.StopLowEnergyScan -> current
        is CommandingController.Command.StopClassicScan -> DeviceController.State.Working
        is CommandingController.Command.Resume -> current
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.BondState -> current
        is CommandingController.Command.Connect -> current
        is CommandingController.Command.Connected -> current
        is CommandingController.Command.PermissionChange -> if (hasBluetoothPermissions()) current else DeviceController.State.Denied
    }

    /**
     * Handles Connecting. A Connected command for the same address returns previous, and scan or
     * bond commands rewrite previous. Example: Connecting("A", Working) plus Bond("B", b) gives
     * Connecting("A", Bonding("B", b, Working)), and Connected("A") then yields that Bonding. Bond
     * always nests a fresh Working, so any scan queued earlier is dropped.
     */
    private fun reduceWaitingState(
        connecting: DeviceController.State.Connecting,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> connecting
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.Pause -> DeviceController.State.Stopped
        is CommandingController.Command.Resume -> connecting
        is CommandingController.Command.PermissionChange -> if (hasBluetoothPermissions()) connecting else DeviceController.State.Denied
        is CommandingController.Command.StartLowEnergyScan -> DeviceController.State.Connecting(
            connecting.address,
            DeviceController.State.LowEnergyScanning
        )
        is CommandingController.Command.StopLowEnergyScan -> connecting
        is CommandingController.Command.StartClassicScan -> DeviceController.State.Connecting(
            connecting.address,
            DeviceController.State.ClassicScanning
        )
        is CommandingController.Command.StopClassicScan -> connecting
        is CommandingController.Command.Bond -> DeviceController.State.Connecting(
            connecting.address,
            DeviceController.State.Bonding(action.address, action.bonder, DeviceController.State.Working)
        )
        is CommandingController.Command.Connect -> connecting
        is CommandingController.Command.Connected ->
            if (action.address == connecting.address) connecting.previous else connecting
        is CommandingController.Command.BondState -> connecting
        is CommandingController.Command.Bonded -> connecting
    }

    /**
     * Handles Denied. Only PermissionChange can leave it. TurnOn, Pause and every request are
     * ignored.
     */
    private fun reduceNoPermissionState(
        current: DeviceController.State.Denied,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> current
        is CommandingController.Command.Pause -> current
        is CommandingController.Command.Resume -> current
        is CommandingController.Command.PermissionChange ->
            if (hasBluetoothPermissions())
                // Once the permissions are back, the adapter decides the state: enabled gives
                // Working, and otherwise Disabled.
                if (environment.adapter.isEnabled()) DeviceController.State.Working else DeviceController.State.Disabled
            else DeviceController.State.Denied
        is CommandingController.Command.Bond -> current
        is CommandingController.Command.StartLowEnergyScan -> current
        is CommandingController.Command.StopLowEnergyScan -> current
        is CommandingController.Command.StartClassicScan -> current
        is CommandingController.Command.StopClassicScan -> current
        is CommandingController.Command.BondState -> current
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.Connect -> current
        is CommandingController.Command.Connected -> current
    }

    /**
     * Handles Disabled. TurnOn checks only the permissions, not the adapter. Resume stays
     * Disabled. Pause moves to Stopped, which makes mutate call stateHandler.onStopped.
     */
    private fun reduceDisabledState(
        current: DeviceController.State.Disabled,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn ->
            if (hasBluetoothPermissions()) DeviceController.State.Working else DeviceController.State.Denied
        is CommandingController.Command.TurnOff -> current
        is CommandingController.Command.Pause -> DeviceController.State.Stopped
        is CommandingController.Command.Resume -> DeviceController.State.Disabled
        is CommandingController.Command.PermissionChange -> current
        is CommandingController.Command.Bond -> current
        is CommandingController.Command.StartLowEnergyScan -> current
        is CommandingController.Command.StartClassicScan -> current
        is CommandingController.Command.StopLowEnergyScan -> current
        is CommandingController.Command.StopClassicScan -> current
        is CommandingController.Command.BondState -> current
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.Connect -> current
        is CommandingController.Command.Connected -> current
    }

    /**
     * Handles LowEnergyScanning, mirroring reduceScanningState. Pause and Bond wait in
     * StoppingLowEnergyScan, and StopLowEnergyScan goes straight to Working.
     */
    private fun reduceReadyState(
        current: DeviceController.State.LowEnergyScanning,
        action: CommandingController.Command
    ): DeviceController.State = when (action) {
        is CommandingController.Command.TurnOn -> current
        is CommandingController.Command.TurnOff -> DeviceController.State.Disabled
        is CommandingController.Command.PermissionChange -> if (hasBluetoothPermissions()) current else DeviceController.State.Denied
        is CommandingController.Command.Pause -> DeviceController.State.StoppingLowEnergyScan(DeviceController.State.Stopped)
        is CommandingController.Command.Resume -> current
        is CommandingController.Command.Bond -> DeviceController.State.StoppingLowEnergyScan(
                DeviceController.State.Bonding(
                        action.address,
                        action.bonder,
                        DeviceController.State.Working
                )
        )
        is CommandingController.Command.StartLowEnergyScan -> current
        is CommandingController.Command.StartClassicScan -> current
        is CommandingController.Command.StopLowEnergyScan -> DeviceController.State.Working
        is CommandingController.Command.StopClassicScan -> current
        is CommandingController.Command.BondState -> current
        is CommandingController.Command.Bonded -> current
        is CommandingController.Command.Connect -> current
        is CommandingController.Command.Connected -> current
    }

    /**
     * Handles Stopped. Only Resume leaves it, and the first matching check wins: missing
     * permissions give Denied, an enabled adapter gives Working, and otherwise Disabled. Any of
     * these makes mutate call stateHandler.onStarted.
     */
    private fun reduceInitialState(current: DeviceController.State.Stopped, action: CommandingController.Command) =
        when (action) {
            is CommandingController.Command.TurnOn -> current
            is CommandingController.Command.TurnOff -> current
            is CommandingController.Command.Pause -> current
            is CommandingController.Command.PermissionChange -> current
            is CommandingController.Command.Resume -> if (!hasBluetoothPermissions()) {
                DeviceController.State.Denied
            } else if (environment.adapter.isEnabled()) {
                DeviceController.State.Working
            } else {
                DeviceController.State.Disabled
            }
            is CommandingController.Command.Bond -> current
            is CommandingController.Command.StartLowEnergyScan -> current
            is CommandingController.Command.StartClassicScan -> current
            is CommandingController.Command.StopLowEnergyScan -> current
            is CommandingController.Command.StopClassicScan -> current
            is CommandingController.Command.BondState -> current
            is CommandingController.Command.Bonded -> current
            is CommandingController.Command.Connect -> current
            is CommandingController.Command.Connected -> current
        }

    /**
     * Sends TurnOn. Only Disabled reacts to it, by rechecking permissions; every other reducer
     * keeps its current state on TurnOn.
     */
    override fun onPermissionsChanged() = send(CommandingController.Command.TurnOn)

    /**
     * Only a classic Peripheral is handled, by calling bond with the given timeout. Any other
     * device gets ChunkedWriteOperation.Failed without a call.
     */
    override fun connect(
        device: BluetoothSocket2,
        timeout: Long,
        unit: TimeUnit
    ) = if (device is Peripheral) device.bond(timeout, unit)
    else ChunkedWriteOperation.Failed

    /**
     * Wraps bond-state events as BondState commands. Only a Bonding state with a matching address
     * forwards them to its bonder.
     */
    override fun onConnectionEvent(address: String, state: Int) = send(CommandingController.Command.BondState(
        address,
        state
    ))

    /**
     * The lookup runs under lock. The ?. applies to the result of withLock, so setMtu runs after
     * the lock is released. Unknown or low energy addresses do nothing.
     */
    override fun setMtu(address: String, mtu: Int) {
        lock.withLock {
            val device = devices[address]
            if (device is Peripheral) device
            else null
        }?.setMtu(mtu)
    }

    /**
     * The whole transition runs inside state.update, with reduce getting the current state. Every
     * command is logged, including those that leave the state unchanged.
     */
    override fun send(command: CommandingController.Command) {
        state.update { state ->
            reduce(state, command).also { newState ->
                Logger2.bluetooth.log("State: $state -> $newState. Action: $command")
            }
        }
    }

    /**
     * Dispatches on the current state type. The when has no else, so a new State subtype needs its
     * own branch and reducer here. The result depends only on the state, the command, the
     * permissions and the adapter's enabled flag.
     */
    fun reduce(
        current: DeviceController.State,
        action: CommandingController.Command
    ): DeviceController.State = when (current) {
        is DeviceController.State.Working -> reduceEnabledState(current, action)
        is DeviceController.State.Bonding -> reduceConnectingState(current, action)
        is DeviceController.State.ClassicScanning -> reduceScanningState(current, action)
        is DeviceController.State.Disabled -> reduceDisabledState(current, action)
        is DeviceController.State.Stopped -> reduceInitialState(current, action)
        is DeviceController.State.LowEnergyScanning -> reduceReadyState(current, action)
        is DeviceController.State.Denied -> reduceNoPermissionState(current, action)
        is DeviceController.State.Connecting -> reduceWaitingState(current, action)
        is DeviceController.State.StoppingLowEnergyScan -> reduceDoubleWrappedState(
            current,
            action
        )
        is DeviceController.State.StoppingClassicScan -> reduceWrappedState(current, action)
    }

    /**
     * DEVICE_TYPE_CLASSIC and DEVICE_TYPE_LE pick the factory. Any other type, such as
     * DEVICE_TYPE_DUAL or DEVICE_TYPE_UNKNOWN, throws RuntimeException.
     */
    override fun openChannel(address: String, type: Int) = when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> getOrCreateClassicPeripheral(address)
        BluetoothDevice.DEVICE_TYPE_LE -> getOrCreateLowEnergyPeripheral(address)
        else -> throw RuntimeException("Unsupported device type: $type")
    }

    /**
     * Sends TurnOff, which every state except Stopped and Denied maps to Disabled.
     */
    override fun onBluetoothDisabled() = send(CommandingController.Command.TurnOff)

    /**
     * The checks run in order, and the first failing one throws SecurityException. Android 10+
     * needs fine location. Android 6 to 9 needs coarse or fine location. Android 12+ also needs
     * both Bluetooth permissions. Example: on Android 11 with only coarse location granted, the
     * first branch throws.
     */
    @SuppressLint("NewApi")
    override fun startScan(filter: ScanFilter) = when {
        environment.apiLevel.isAtLeast(ApiLevel.Android10) && context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
            throw SecurityException("Need android.permission.ACCESS_FINE_LOCATION permission for this action")
        environment.apiLevel.isAtLeast(ApiLevel.Marshmallow) && !environment.apiLevel.isAtLeast(ApiLevel.Android10) &&
                context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
            throw SecurityException("Need android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION permission for this action")
        environment.apiLevel.isAtLeast(ApiLevel.Android12) && !hasBluetoothPermissions() ->
            throw SecurityException("Need android.permission.BLUETOOTH_SCAN and android.permission.BLUETOOTH_CONNECT permission for this action")
        else -> when (filter.type) {
            // The filter's type picks the scanner. Both scanners share this controller and the
            // scheduler.
            ScanFilterMode.Classic -> classicScanner.startScan(filter)
            ScanFilterMode.LowEnergy -> lowEnergyScanner.startScan(filter)
        }
    }

    /**
     * A missing RSSI is passed on as 0, so the classic scanner always gets a number.
     */
    override fun onScanResult(device: BluetoothDevice, address: String, rssi: Short?) =
        classicScanner.onDeviceFound(device, rssi ?: 0)

    /**
     * Forwards the end of a classic scan to the classic scanner.
     */
    override fun onScanFinished() = classicScanner.onScanStopped()

    /**
     * Guards only devices. Calls on a peripheral taken from the map run after the lock is
     * released.
     */
    private val lock = ReentrantLock()

    /**
     * One entry per MAC address, shared by classic and low energy peripherals and filled by the
     * two getOrCreate methods.
     */
    private val devices = mutableMapOf<String, BluetoothSocket2>()

    /**
     * Initialised in declaration order, after state, lock and devices. It gets this, the scheduler
     * and scanSettings.
     */
    private val lowEnergyScanner = LowEnergyScanner(this, scheduler, config = environment, settings = scanSettings)

    private val classicScanner = ClassicScanner(this, scheduler)

    /**
     * Same pattern as setMtu: the lookup runs under lock, and onServicesDiscovered runs outside
     * it, only for a classic Peripheral.
     */
    override fun notifyServicesDiscovered(address: String) {
        lock.withLock {
            val device = devices[address]
            if (device is Peripheral) device
            else null
        }?.onServicesDiscovered()
    }

    /**
     * Baseline read at construction. doCheckPermission compares each poll against it and updates
     * it.
     */
    private var hasPermissions = hasBluetoothPermissions()

    /**
     * Only transitions across Stopped reach stateHandler. Example: Stopped to Working calls
     * onStarted, Disabled to Stopped calls onStopped, and Working to ClassicScanning calls
     * neither.
     */
    internal fun mutate(current: DeviceController.State, action: DeviceController.State) {
        val initial = current is DeviceController.State.Stopped
        if (initial && action !is DeviceController.State.Stopped) {
            stateHandler.onStarted(context, this)
        }
        if (!initial && action is DeviceController.State.Stopped) {
            stateHandler.onStopped(context)
        }
    }

    /**
     * Resume moves the state out of Stopped first. Polling starts only on Android 12+, since below
     * that hasBluetoothPermissions is always true.
     */
    override fun start() {
        send(CommandingController.Command.Resume)
        if (environment.apiLevel.isAtLeast(ApiLevel.Android12)) {
            scheduleCheckPermission()
        }
    }

    /**
     * Cancels the poll, then sends Pause. From a scanning state, Pause waits in a Stopping state,
     * so onStopped fires only once the scan stop arrives.
     */
    override fun stop() {
        cancelPermissionCheck()
        send(CommandingController.Command.Pause)
    }
}
