/*
 * Lets a caller block until the controller reports that it is connecting to one address, then hold
 * that slot until unlock(). lock() registers an observer on controller.state and waits on a
 * condition. The state callbacks move an integer state between Idle, TryingToConnect, Connect and
 * Failed under the same ReentrantLock, and they signal the waiter. A Working state makes it send a
 * Connect command, and unlock() sends Connected once the connect step was reached. Calls made
 * since the last lock() are kept as text and logged when a nested lock is rejected.
 */
package bluetooth

import app.logging.Logger
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.CommandingController.Command
import bluetooth.DeviceController.State
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@Suppress("WeakerAccess")
internal class ConnectionLockImpl(
    val tag: String,
    val controller: CommandingController,
    val logTag: Dispatcher
) : ConnectionLock {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    /**
     * Holds the log lines since the most recent lock(). It is cleared by each lock() and dumped
     * only when a nested lock is detected.
     */
    private val history = mutableListOf<String>()

    /**
     * Guarded by lock. It always holds one of the STATE_ constants from the companion.
     */
    private var state = STATE_IDLE

    private val stateListener = object : Observer<State> {
        override fun onEvent(value: State) {
            if (value is State.Disabled) {
                onDisabled()
            } else if (value is State.Stopped) {
                onStopped()
            } else if (value is State.Connecting) {
                onConnecting(value)
            } else if (value is State.Working) {
                onWorking()
            }
        }
    }

    override fun lock(tag: String, timeout: Long, unit: TimeUnit): Boolean {
        lock.withLock {
            // Only one lock() may be outstanding, so unlock() must first return the state to Idle.
            // Otherwise this logs the history and throws.
            if (state != STATE_IDLE) {
                Logger.bluetooth.log(
                    history.mapIndexed { index, state -> "$index: $state" }.joinToString("\n")
                )
                throw AssertionError("Nested lock attempt state=$state")
            }

            history.clear()
            val state = "lock(state=${stateName(this.state)}, tag=$tag)"
            Logger.bluetooth.log(state)
            history.add(state)

            this.state = STATE_TRYING_TO_CONNECT

            // The observer is added while lock is held. Its callbacks take the same lock, which
            // await() releases while waiting, so they can run on the dispatcher thread during the
            // wait.
            controller.state.addObserverWithContext(stateListener, logTag)

            try {
                // await returns false on timeout. A true return follows a signal from
                // onConnecting, onDisabled or onStopped.
                return if (condition.await(timeout, unit)) {
                    if (this.state == STATE_FAILED) {
                        this.state = STATE_IDLE
                        throw IOException("Failed to switch to connecting state")
                    }
                    // On success the state stays Connect, so the caller must later call unlock()
                    // to reset it and send Connected.
                    true
                } else {
                    // On timeout the state goes back to Idle, so a later lock() is accepted.
                    this.state = STATE_IDLE

                    false
                }
            } catch (e: InterruptedException) {
                this.state = STATE_IDLE
                throw IOException(e)
            } finally {
                // Runs on every exit path, so once lock() returns or throws, state events no
                // longer reach this object.
                controller.state.removeObserver(stateListener)
                Logger.bluetooth.log("Connection locker unlocked")
            }
        }
    }

    override fun unlock() {
        lock.withLock {
            val state = "unlock(state=${stateName(this.state)})"
            Logger.bluetooth.log(state)

            history += state

            // Connected is sent only if onConnecting matched this tag while lock() was waiting.
            if (this.state == STATE_CONNECT) controller.send(Command.Connected(tag))

            this.state = STATE_IDLE
        }
    }

    private fun onConnecting(state: State.Connecting) {
        // Connecting events for other addresses are dropped without taking the lock. tag is
        // compared with the event's address.
        if (state.address != tag) return

        lock.withLock {
            val newState = "onConnecting(state=${stateName(this.state)})"
            Logger.bluetooth.log(newState)

            history += newState

            // Only a waiting lock() can move to Connect. Events that arrive after a timeout or
            // unlock are logged and then ignored.
            if (this.state != STATE_TRYING_TO_CONNECT) return

            this.state = STATE_CONNECT

            condition.signal()
        }
    }

    private fun onDisabled() {
        lock.withLock {
            val state = "onDisabled(state=${stateName(this.state)})"
            Logger.bluetooth.log(state)

            history += state

            // If the adapter turns off during the wait, the attempt fails and lock() throws
            // IOException. onStopped does the same for Stopped.
            if (this.state != STATE_TRYING_TO_CONNECT) return

            this.state = STATE_FAILED

            condition.signal()
        }
    }

    private fun onStopped() {
        lock.withLock {
            val state = "onStopped(state=${stateName(this.state)})"
            Logger.bluetooth.log(state)

            history += state

            if (this.state != STATE_TRYING_TO_CONNECT) return

            this.state = STATE_FAILED

            condition.signal()
        }
    }

    private fun onWorking() {
        // The decision is made under the lock, but the command is sent after the lock is released,
        // so controller.send never runs while lock is held.
        val send = lock.withLock {
            val state = "onWorking(state=${stateName(this.state)})"
            Logger.bluetooth.log(state)

            history += state

            this.state == STATE_TRYING_TO_CONNECT
        }
        if (send) controller.send(Command.Connect(tag))
    }

    /**
     * Turns a state code into a label for the logs. For example, 2 gives "Connect" and any value
     * outside 0..3 gives "Unknown".
     */
    private fun stateName(state: Int) =
        when (state) {
            STATE_IDLE -> "Idle"
            STATE_TRYING_TO_CONNECT -> "TryingToConnect"
            STATE_CONNECT -> "Connect"
            STATE_FAILED -> "Failed"
            else -> "Unknown"
        }

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_TRYING_TO_CONNECT = 1
        private const val STATE_CONNECT = 2
        private const val STATE_FAILED = 3
    }
}
