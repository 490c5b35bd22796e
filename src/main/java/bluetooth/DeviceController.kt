/*
 * Declares the controller contract: start and stop, an observable State, scanning through a
 * ScanFilter, and opening and connecting sockets. The Factory builds a BluetoothController with
 * the default config and a new StateHandler. State lists the controller's phases. The transient
 * ones, Bonding, Connecting and the two Stopping variants, carry a previous State alongside their
 * own data.
 */
package bluetooth

import android.content.Context
import app.observable.Observable
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import java.util.concurrent.TimeUnit

interface DeviceController {

    fun start()
    fun stop()

    val state: Observable<State>
    fun startScan(filter: ScanFilter): ScanIterator
    fun connect(socket: BluetoothSocket2, timeout: Long, unit: TimeUnit): ChunkedWriteOperation
    fun openChannel(address: String, port: Int): BluetoothSocket2

    companion object Factory {
        /**
         * The dispatcher is looked up by the "bluetooth" tag once, when the companion is
         * initialized.
         */
        val tag = Dispatcher.forTag("bluetooth")

        fun create(context: Context): DeviceController {
            return BluetoothController(context, BluetoothConfig.DEFAULT, StateHandler.create())
        }
    }

    sealed class State {
        object Denied : State() {
            override fun toString(): String = "Denied"
        }

        object Disabled : State() {
            override fun toString(): String = "Disabled"
        }

        object Stopped : State() {
            override fun toString(): String = "Stopped"
        }

        object Working : State() {
            override fun toString(): String = "Working"
        }

        /**
         * Carries the address being bonded and the requesting BondWaiter. DeviceBonder reacts only
         * when address equals its own device's address.
         */
        class Bonding(val address: String, val bonder: BondWaiter, val previous: State) : State() {
            override fun toString() = "Bonding($address)"
        }

        object LowEnergyScanning : State() {
            override fun toString(): String = "LowEnergyScanning"
        }

        object ClassicScanning : State() {
            override fun toString(): String = "ClassicScanning"
        }

        class StoppingLowEnergyScan(val previous: State) : State() {
            override fun toString() = "StoppingLowEnergyScan  [$previous]"
        }

        class StoppingClassicScan(val previous: State) : State() {
            override fun toString() = "StoppingClassicScan [$previous]"
        }

        /**
         * ConnectionLockImpl compares address with its tag to decide whether the event belongs to
         * its own attempt.
         */
        class Connecting(val address: String, val previous: State) : State() {
            override fun toString() = "Connecting[$address]"
        }
    }
}
