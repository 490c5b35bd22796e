/*
 * Lets a caller block until one device finishes bonding, driven by controller state events and
 * bond-state callbacks. awaitBonded() observes controller.state and waits on a condition. A
 * Working state makes it send a Bond command that carries this object. A Bonding state for this
 * device either finishes at once or starts createBond(). onBondStateChanged() wakes the waiter
 * when the outcome is known, and Disabled or Stopped fail the wait. bondState is 0 when idle, 1
 * while waiting and 3 on failure.
 */
package bluetooth

import android.bluetooth.BluetoothDevice
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.CommandingController.Command
import bluetooth.DeviceController.State
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DeviceBonder(val controller: CommandingController, val tag: Dispatcher, val device: BluetoothDevice) :
    BondWaiter {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var bondState = 0

    private val stateListener = object : Observer<State> {
        override fun onEvent(value: State) {
            if (value is State.Disabled) {
                onDisabled()
            } else if (value is State.Stopped) {
                onStopped()
            } else if (value is State.Working) {
                startBonding()
            } else if (value is State.Bonding) {
                onBonding(value)
            }
        }
    }

    override fun awaitBonded(timeout: Long, unit: TimeUnit): Boolean {
        lock.withLock {
            // Only one wait is allowed at a time. The finally block resets bondState to 0 on every
            // exit.
            if (bondState != 0) throw AssertionError("Nested bond attempt")

            bondState = 1

            controller.state.addObserverWithContext(stateListener, tag)

            try {
                // A timeout returns false. After a signal, a bondState of 3 becomes an IOException
                // and any other value counts as bonded.
                if (condition.await(timeout, unit)) {
                    if (bondState == 3) throw IOException("Failed to switch to bonding state")
                    return true
                } else {
                    return false
                }
            } catch (e: InterruptedException) {
                throw IOException(e)
            } finally {
                controller.state.removeObserver(stateListener)

                // Bonded is sent on every exit, including timeout, failure and interruption.
                controller.send(Command.Bonded(device.address))

                bondState = 0
            }
        }
    }

    override fun onBondStateChanged(state: Int) {
        // Intermediate BOND_BONDING updates are ignored. Any other state ends the wait, and only
        // BOND_NONE marks it as failed.
        if (state == BluetoothDevice.BOND_BONDING) return

        lock.withLock {
            if (bondState != 1) return // Ignore event

            if (state == BluetoothDevice.BOND_NONE) bondState = 3

            condition.signalAll()
        }
    }

    private fun onBonding(state: State.Bonding) {
        if (state.address != device.address) return

        lock.withLock {
            if (bondState != 1) return

            // If the device is already bonded, bondState is reset to 0 and the waiter is woken,
            // which awaitBonded treats as success.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                bondState = 0

                condition.signalAll()
            } else if (device.bondState == BluetoothDevice.BOND_NONE) {
                // If createBond returns false, the wait fails at once. If it returns true, the
                // wait goes on until onBondStateChanged reports the result.
                if (!device.createBond()) {
                    bondState = 3

                    condition.signalAll()
                }
            }
        }
    }

    private fun onDisabled() {
        lock.withLock {
            if (bondState != 1) return

            bondState = 3

            condition.signalAll()
        }
    }

    private fun onStopped() {
        lock.withLock {
            if (bondState != 1) return

            bondState = 3

            condition.signalAll()
        }
    }

    /**
     * The observer is registered only during awaitBonded, so each Working state seen while waiting
     * sends another Bond command.
     */
    private fun startBonding() {
        controller.send(Command.Bond(device.address, this))
    }
}
