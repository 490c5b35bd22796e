/*
 * Drives a connection to a card reader as a state machine. Public socket actions become internal
 * Actions, which are posted to the dispatcher and reduced under a lock into a new State inside an
 * observable value. The mutate callback given to that value performs the side effects of each
 * transition, such as starting the reader thread, writing packets, scheduling timeouts and closing
 * sockets, and these effects dispatch further actions. A worker thread waits up to 30 seconds for
 * a socket from the connector and reports it with Connected. It then posts each packet it reads as
 * a Response and ends with Disconnected. Responses are matched to the pending request by packet
 * type.
 */
package app.cardpayment.statemachine

import apdu.Packet
import apdu.stripPadding
import app.cardpayment.statemachine.SocketController.ConnectionState as State
import app.logging.Logger
import app.observable.MutableValue
import app.observable.Observable
import app.thread.Dispatcher
import app.thread.ThreadFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

class ReaderTouchV1TransportImpl(
    private val dispatcher: Dispatcher,
    private val connector: RefundsManager
) : SocketController {

    /**
     * Connect, Request and Disconnect mirror the public socket actions; the others are raised by
     * the reader thread or by side effects in mutate.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        class Connected(val connection: Socket2) : Action() {
            override fun toString() = "Connected"
        }

        /**
         * isSecure carries the socket action's isAcknowledged flag and becomes
         * Sent.isAcknowledged.
         */
        class Request(val device: Packet, val isSecure: Boolean, val timeout: Long) : Action() {
            override fun toString() = "Request($device, $isSecure, $timeout)"
        }

        class Response(val device: Packet) : Action() {
            override fun toString() = "Response($device)"
        }

        class Timeout(val device: Packet) : Action() {
            override fun toString() = "Timeout($device)"
        }

        object RequestFail : Action() {
            override fun toString() = "RequestFail"
        }

        /**
         * from is the pending request and to is the response that did not complete it; onListenFor
         * acts only while to is still, by identity, the current response.
         */
        class ListenFor(val from: Packet, val to: Packet) : Action() {
            override fun toString() = "ListenFor($from, $to)"
        }

        /**
         * device names the payload or response this Ready belongs to; after Timeout or NotSent it
         * is null and onReady does not look at it.
         */
        class Ready(val device: Packet?) : Action() {
            override fun toString() = "Ready($device)"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object Disconnected : Action() {
            override fun toString() = "Disconnected"
        }

        object NotPaired : Action() {
            override fun toString() = "NotPaired"
        }
    }

    /**
     * Being an AssertionError, it is not caught by handlers written for Exception.
     */
    class TransitionException(state: State, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Shared by dispatch and processAction, so an action is never posted while a reduction on
     * another thread is midway.
     */
    private val lock = Any()

    private val logger = getTransportLogger(Logger)

    private val mutableState: MutableValue<State> =
        MutableValue.create(State.Disconnected, ::mutate)

    override val state: Observable<State>
        get() = mutableState

    /**
     * Send's isAcknowledged flag becomes the secure flag of the internal Request.
     */
    override fun dispatch(action: SocketController.SocketAction) {
        logger.log("Command: $action")
        when (action) {
            is SocketController.SocketAction.Connect -> dispatch(Action.Connect)
            is SocketController.SocketAction.Send -> dispatch(
                Action.Request(
                    action.payload,
                    action.isAcknowledged,
                    action.timeout
                )
            )
            is SocketController.SocketAction.Disconnect -> dispatch(Action.Disconnect)
        }
    }

    /**
     * Actions are posted instead of reduced inline, so side effects inside mutate can dispatch
     * without calling back into reduce directly.
     */
    private fun dispatch(action: Action) {
        synchronized(lock) {
            dispatcher.post {
                processAction(action)
            }
        }
    }

    /**
     * Returns whatever update reports; runReader treats false as refusal of its Connected action
     * and closes the socket itself.
     */
    private fun processAction(action: Action): Boolean {
        synchronized(lock) {
            return mutableState.update { last ->
                reduce(last, action).also { newState ->
                    logger.log("State: $last -> $newState Action: $action")
                }
            }
        }
    }

    /**
     * Runs on the worker thread that mutate starts on first entering Connecting.
     */
    private fun runReader() {
        logger.log("Starting reader thread")
        // Waits at most 30 seconds; null means no socket, and the thread goes straight to
        // Disconnected.
        val pinpad = connector.waitFor(30L, TimeUnit.SECONDS)

        if (pinpad == null) {
            logger.log("Could not open pinpad")
        } else {
            // Reduced synchronously instead of posted, so the outcome is known before any read
            // begins.
            val success = processAction(Action.Connected(pinpad))
            if (!success) {
                try {
                    pinpad.close()
                } catch (ignored: IOException) {
                }

                return
            }

            try {
                // read is called until it returns null, which ends the sequence; each packet loses
                // its padding and is posted as a Response in arrival order.
                generateSequence { pinpad.read() }
                    .map { it.stripPadding() }
                    .map { Action.Response(it) }
                    .forEach { dispatch(it) }
            } catch (e: IOException) {
                logger.error("Error reading data", e)
            }
        }

        // Reached on every path except a refused connection, and it moves the machine to
        // Disconnected from any state.
        dispatch(Action.Disconnected)
        logger.log("Reader thread stopped")
    }

    // Side effects of a state transition
    private fun mutate(
        before: State,
        after: State
    ) {
        when (after) {
            is State.Connecting -> {
                // A Connecting to Connecting step is expected only when the flag flips, which
                // happens through Connect during a pending drop or Disconnect during a connect.
                if (before is State.Connecting) {
                    if (before.isSecure == after.isSecure) {
                        throw AssertionError("The state transition is not allowed")
                    }
                } else {
                    // Only the first entry into Connecting starts a thread; a flag flip keeps the
                    // thread that is already waiting.
                    ThreadFactory.newThread("touchV1-${hashCode()}-worker") { runReader() }.start()
                }
            }
            is State.Disconnecting, is State.Disconnected -> {
                // A socket held by the previous state is closed on the way to Disconnecting or
                // Disconnected; close failures are only logged.
                if (before is SocketHolder) {
                    try {
                        before.socket.close()
                    } catch (e: IOException) {
                        logger.error("Can't close connection", e)
                    }
                }
            }
            is State.Sent -> {
                // A transition from Ready writes, and so does a new request after an unsolicited
                // packet. Sent reached from Received through ListenFor resumes waiting without resending.
                if (before is State.Ready || before is State.Received && before.request !== after.payload) {
                    val payload = after.payload
                    val socket = after.socket
                    val timeout = after.timeout

                    logger.log("App -> Reader $payload")
                    try {
                        payload.write(socket)
                        // An acknowledged send waits for a matching response, guarded by a timer
                        // only when timeout is above zero; an unacknowledged send returns to Ready
                        // at once, with its payload as identity.
                        if (after.isAcknowledged) {
                            if (timeout > 0L) {
                                // The task is named so that the Received branch can cancel it once
                                // a response of the request's type arrives.
                                dispatcher.schedule("TouchReaderV1TransportConnectionTimeout", timeout, TimeUnit.SECONDS) {
                                    dispatch(Action.Timeout(payload))
                                }
                            }
                        } else {
                            dispatch(Action.Ready(payload))
                        }
                    } catch (e: IOException) {
                        logger.error("Error sending data", e)
                        // A failed write turns Sent into NotSent through onRequestFail.
                        dispatch(Action.RequestFail)
                    }
                }
            }
            is State.Received -> {
                val request = after.request
                val response = after.response

                // No pending request means an unsolicited packet, which is handed back as Ready; a
                // type mismatch goes back to Sent through ListenFor without resending, and the
                // timer first scheduled for that payload stays active.
                if (request == null) {
                    dispatch(Action.Ready(response))
                } else if (request.type == response.type) {
                    dispatcher.cancel("TouchReaderV1TransportConnectionTimeout")
                    dispatch(Action.Ready(response))
                } else {
                    dispatch(Action.ListenFor(request, response))
                }
            }
            is State.DroppingConnection -> {
                // A socket arrived after a disconnect was requested; Disconnect moves to
                // Disconnecting, whose side effect closes it.
                dispatch(Action.Disconnect)
            }
            is State.Timeout, is State.NotSent -> {
                // Timeout and NotSent recover to Ready; onReady accepts null for both.
                dispatch(Action.Ready(null))
            }
            else -> {
                // Any other transition must not discard a socket without closing it.
                if (before is SocketHolder && after !is SocketHolder) {
                    throw AssertionError("Leaked connection. $before -> $after")
                }
            }
        }
    }

    /**
     * Maps each action to its handler; a handler returns the same state to ignore an action or
     * throws TransitionException to reject it.
     */
    fun reduce(
        state: State,
        action: Action
    ): State {
        return when (action) {
            is Action.Connect -> onConnect(state, action)
            is Action.Connected -> onConnected(state, action)
            is Action.Request -> onRequest(state, action)
            is Action.Response -> onResponse(state, action)
            is Action.ListenFor -> onListenFor(state, action)
            is Action.Ready -> onReady(state, action)
            is Action.RequestFail -> onRequestFail(state, action)
            is Action.Timeout -> onTimeout(state, action)
            is Action.Disconnect -> onDisconnect(state, action)
            is Action.Disconnected -> onDisconnected(state, action)
            is Action.NotPaired -> onNotPaired(state, action)
        }
    }

    private fun onConnect(
        state: State,
        action: Action.Connect
    ): State {
        // Connect starts a connection from Disconnected, or cancels a pending drop while
        // connecting; it is ignored everywhere else.
        if (state is State.Disconnected) {
            return State.Connecting(false)
        }
        if (state is State.Connecting && state.isSecure) {
            return State.Connecting(false)
        }
        return state
    }

    private fun onConnected(
        state: State,
        action: Action.Connected
    ): State {
        // In Connecting, isSecure true means a Disconnect arrived while connecting, so the new
        // socket is dropped instead of used.
        if (state is State.Connecting) {
            return if (!state.isSecure) {
                State.Ready(action.connection)
            } else {
                State.DroppingConnection(action.connection)
            }
        }
        return state
    }

    private fun onDisconnect(
        state: State,
        action: Action.Disconnect
    ): State {
        if (state is State.Disconnecting) {
            return state
        }
        if (state == State.Disconnected) {
            return state
        }
        // No socket exists yet while connecting, so the request is kept in the flag until
        // onConnected runs.
        if (state is State.Connecting) {
            return State.Connecting(true)
        }
        return State.Disconnecting
    }

    private fun onDisconnected(
        state: State,
        action: Action.Disconnected
    ): State {
        // Unconditional, since only the stopping reader thread sends it.
        return State.Disconnected
    }

    private fun onListenFor(
        state: State,
        action: Action.ListenFor
    ): State {
        if (state is State.Received) {
            // The identity check discards a stale ListenFor once a newer response has replaced the
            // one it refers to; waiting resumes acknowledged with timeout 0.
            if (state.response === action.to) {
                return State.Sent(state.socket, action.from, true, 0L)
            }
        } else if (state !is State.Disconnecting && state !is State.Disconnected &&
            state !is State.Invalid
        ) {
            throw TransitionException(state, action)
        }
        return state
    }

    private fun onNotPaired(
        state: State,
        action: Action.NotPaired
    ): State {
        // Valid only while connecting; the machine then ends in Invalid.
        if (state !is State.Connecting) {
            throw TransitionException(state, action)
        }
        return State.Invalid
    }

    private fun onReady(
        state: State,
        action: Action.Ready
    ): State {
        if (state is State.Timeout) {
            return State.Ready(state.socket)
        }
        if (state is State.NotSent) {
            return State.Ready(state.socket)
        }
        if (state is State.Received) {
            // Only the Ready raised for this exact response completes Received; a Ready for an
            // earlier packet leaves the newer Received alone.
            return if (action.device === state.response) {
                State.Ready(state.socket)
            } else {
                state
            }
        }
        if (state is State.Sent) {
            return if (action.device === state.payload) {
                // An acknowledged send must end through Received or Timeout, never through a Ready
                // carrying its own payload.
                if (state.isAcknowledged) {
                    throw TransitionException(state, action)
                }
                State.Ready(state.socket)
            } else {
                state
            }
        }
        if (state !is State.Ready && state !is State.Disconnecting &&
            state !is State.Disconnected && state !is State.Invalid
        ) {
            throw TransitionException(state, action)
        }
        return state
    }

    private fun onRequest(
        state: State,
        action: Action.Request
    ): State {
        if (state is State.Ready) {
            return State.Sent(state.socket, action.device, action.isSecure, action.timeout)
        }
        if (state is State.Received) {
            // From Received, a request is allowed only when it holds an empty response and no
            // request, the window before its Ready is reduced; that later Ready no longer matches
            // the Sent payload and is ignored.
            if (state.request != null || !state.response.isEmpty) {
                throw TransitionException(state, action)
            } else {
                return State.Sent(state.socket, action.device, action.isSecure, action.timeout)
            }
        }
        if (state !is State.Disconnecting && state !is State.Disconnected) {
            throw TransitionException(state, action)
        }
        return state
    }

    private fun onRequestFail(
        state: State,
        action: Action.RequestFail
    ): State {
        // The payload is kept, so a later response of the same type can still be recognised.
        if (state is State.Sent) {
            return State.NotSent(state.socket, state.payload)
        }
        if (state !is State.Disconnected && state !is State.Disconnecting &&
            state !is State.Invalid
        ) {
            throw TransitionException(state, action)
        }
        return state
    }

    private fun onResponse(
        state: State,
        action: Action.Response
    ): State {
        // Packets read after a drop or disconnect was requested are ignored.
        if (state is State.Disconnecting || state is State.DroppingConnection) {
            return state
        }
        if (state !is SocketHolder) {
            throw AssertionError("Received command in unappropriated state")
        }

        logger.log("App <- Reader ${action.device}")

        if (state is State.Sent) {
            // For a payload of type X, an empty packet or one of type X completes it, while a
            // packet of type Y is ignored and waiting continues.
            return if (action.device.isEmpty || action.device.type == state.payload.type) {
                State.Received(state.socket, state.payload, action.device)
            } else {
                state
            }
        } else if (state is State.Received) {
            val request = state.request
            // An empty packet after a matching response clears the request; otherwise it replaces
            // the response and keeps the request.
            if (action.device.isEmpty) {
                return if (request != null && request.type == state.response.type) {
                    State.Received(state.socket, null, action.device)
                } else {
                    State.Received(state.socket, request, action.device)
                }
            } else {
                // A non-empty packet is accepted only when it matches the pending request's type.
                if (request != null && request.type == action.device.type) {
                    return State.Received(state.socket, request, action.device)
                } else {
                    return state
                }
            }
        } else if (state is State.NotSent) {
            // An empty packet moves to Received without a request; a packet of the failed
            // payload's type disconnects.
            if (action.device.isEmpty) {
                return State.Received(state.socket, null, action.device)
            } else {
                return if (state.payload.type == action.device.type) {
                    State.Disconnecting
                } else {
                    state
                }
            }
        } else if (action.device.isEmpty) {
            // Of the remaining socket states, only Ready accepts an empty packet; non-empty
            // packets are ignored.
            if (state !is State.Ready) {
                throw TransitionException(state, action)
            }
            return State.Received(state.socket, null, action.device)
        } else {
            return state
        }
    }

    private fun onTimeout(
        state: State,
        action: Action.Timeout
    ): State {
        // The identity check ignores a timer left from an earlier payload.
        if (state is State.Sent && state.payload === action.device) {
            return State.Timeout(state.socket, state.payload)
        }
        return state
    }

}
