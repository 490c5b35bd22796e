/*
 * Drives one Bluetooth card-reader connection as a state machine. Commands from submit become
 * Action2 values, reduce computes the next ConnectionState from the current one, and mutate, which
 * the state holder is given along with the old and new state, performs the I/O the new state calls
 * for. Actions are normally queued on the dispatcher through post; the reader worker thread calls
 * dispatch directly only for Connected and NotPaired, so it can act on the outcome at once. Both
 * paths take the same lock, so reductions never overlap. A send moves from Ready to Sent and then,
 * through Received, Timeout or NotSent, back to Ready, with mutate posting each follow-up action.
 */
package payment.state

import app.cardreader.session.readersTransport
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.thread.Dispatcher
import app.thread.ThreadFactory
import apdu.Packet
import apdu.StreamPacketReader
import apdu.stripPadding
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth2.BondingRequiredException
import bluetooth2.Characteristic
import payment.state.ConnectionController.ConnectionCommand
import payment.state.ConnectionController.ConnectionState
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class ReaderTransport(
    private val address: String,
    private val dispatcher: Dispatcher = Dispatcher.readersTransport
) : ConnectionController {
    /**
     * Held both while enqueueing in post and while reducing in dispatch, so a synchronous dispatch
     * from the worker thread cannot interleave with a queued one.
     */
    private val lock = Any()

    private val log = Logger2.datecsV1Transport().get(address)

    /**
     * Inputs to reduce. Only Connect, Request and Disconnect come from submit; Connected,
     * NotPaired, Response and Disconnected come from the worker thread, Timeout from the timer,
     * and Ready, ListenFor and RequestFail from mutate. Each toString only feeds the state log in
     * dispatch, and Connect prints the device address but not the name.
     */
    sealed class Action2 {
        class Connect(val name: String, val device: BluetoothSocket2) : Action2() {
            override fun toString(): String = "Connect(${device.address})"
        }

        class Connected(val reader: StreamPacketReader, val connection: ByteSink) : Action2() {
            override fun toString(): String = "Connected"
        }

        // waitForReply becomes the Sent state's acknowledged flag, which chooses between a reply
        // timeout and an immediate Ready in mutate.
        class Request(val packet: Packet, val waitForReply: Boolean) : Action2() {
            override fun toString(): String = "Request($packet)"
        }

        class Response(val packet: Packet) : Action2() {
            override fun toString(): String = "Response($packet)"
        }

        class Timeout(val packet: Packet) : Action2() {
            override fun toString(): String = "Timeout($packet)"
        }

        object RequestFail : Action2() {
            override fun toString(): String = "RequestFail"
        }

        // packet is the message that was originally sent and is still awaited; expected is the
        // second message of the Received that posted this action.
        class ListenFor(val packet: Packet, val expected: Packet) : Action2() {
            override fun toString(): String = "ListenFor($packet, $expected)"
        }

        // packet is compared by identity with the state's current message; null is posted after a
        // timeout or a failed send, where no match is needed.
        class Ready(val packet: Packet?) : Action2() {
            override fun toString(): String = "Ready($packet)"
        }

        object Disconnect : Action2() {
            override fun toString(): String = "Disconnect"
        }

        object Disconnected : Action2() {
            override fun toString(): String = "Disconnected"
        }

        object NotPaired : Action2() {
            override fun toString(): String = "NotPaired"
        }
    }

    /**
     * Starts Disconnected; mutate is handed over together with the initial state and receives the
     * old and new state.
     */
    private val stateHolder = MutableValue.create<ConnectionState>(ConnectionState.Disconnected, ::mutate)

    override val state: Observable<ConnectionState>
        get() = stateHolder

    /**
     * Only enqueues, so reduce never runs on the caller's thread and an InvalidTransitionError
     * surfaces on the dispatcher rather than here.
     */
    override fun submit(command: ConnectionCommand) {
        log.d("Command: ${command::class.java.simpleName}")
        post(
            when (command) {
                is ConnectionCommand.Connect -> Action2.Connect(command.name, command.device)
                is ConnectionCommand.Send -> Action2.Request(command.message, command.acknowledged)
                is ConnectionCommand.Disconnect -> Action2.Disconnect
            }
        )
    }

    // Reduces the state on the calling thread
    private fun dispatch(action: Action2): Boolean =
        synchronized(lock) {
            // The Boolean is whatever stateHolder.update returns; runReader treats false from the
            // Connected action as that action being rejected.
            stateHolder.update { state -> reduce(state, action).also { log.d("State: $state -> $it Action: $action") } }
        }

    // Queues the action on the dispatcher
    private fun post(action: Action2) {
        synchronized(lock) {
            dispatcher.post { dispatch(action) }
        }
    }

    /**
     * Computes the next state without doing I/O, apart from logging responses. Returning the same
     * state means the action is ignored, and InvalidTransitionError marks pairs that the flow
     * should never produce. Side effects of the result are left to mutate.
     */
    fun reduce(state: ConnectionState, action: Action2): ConnectionState {
        fun reduceConnect(action: Action2.Connect): ConnectionState =
            when (state) {
                is ConnectionState.Disconnected -> ConnectionState.Connecting(action.name, action.device)
                else -> state
            }

        fun reduceConnected(action: Action2.Connected): ConnectionState =
            when (state) {
                is ConnectionState.Connecting -> ConnectionState.Ready(action.reader, action.connection)
                else -> state
            }

        fun reduceDisconnected(action: Action2.Disconnected): ConnectionState =
            ConnectionState.Disconnected

        fun reduceDisconnect(action: Action2.Disconnect): ConnectionState =
            when (state) {
                is ConnectionState.Disconnecting,
                ConnectionState.Disconnected -> state
                else -> ConnectionState.Disconnecting
            }

        fun reduceNotPaired(action: Action2.NotPaired): ConnectionState =
            when (state) {
                is ConnectionState.Connecting -> ConnectionState.Invalid
                is ConnectionState.Disconnecting -> state
                else -> throw InvalidTransitionError(state, action)
            }

        // Example: in Sent with a message of type T, a reply of type T or an empty packet becomes
        // Received(message, reply), and a reply of any other type is dropped. In Received, an
        // empty packet replaces the second message and keeps the first only when its type differed
        // from the old second one, so a completed exchange is not listened for again.
        fun reduceResponse(action: Action2.Response): ConnectionState {
            // Responses only make sense while a reader is attached. In any other state they are
            // ignored.
            if (state !is ReaderHost) return state

            log.d("App <- Reader ${action.packet}")
            when (state) {
                is ConnectionState.Sent -> {
                    return if (action.packet.isEmpty() || action.packet.type == state.message.type)
                        ConnectionState.Received(state.reader, state.config, state.message, action.packet)
                    else state
                }
                is ConnectionState.Received -> {
                    if (action.packet.isEmpty()) {
                        if (state.firstMessage != null && state.firstMessage.type == state.secondMessage.type)
                            return ConnectionState.Received(state.reader, state.config, null, action.packet)
                        else return ConnectionState.Received(state.reader, state.config, state.firstMessage, action.packet)
                    } else if (state.firstMessage != null && state.firstMessage.type == action.packet.type)
                        return ConnectionState.Received(state.reader, state.config, state.firstMessage, action.packet)
                }
                is ConnectionState.NotSent -> {
                    // From NotSent, an empty packet leads back to Ready through an idle Received,
                    // while a reply of the unsent message's type moves to Disconnecting.
                    if (action.packet.isEmpty())
                        return ConnectionState.Received(state.reader, state.config, null, action.packet)
                    else if (state.message.type == action.packet.type)
                        return ConnectionState.Disconnecting
                }
                else -> {}
            }
            // Reached by any packet not returned from above. Non-empty packets are dropped; an
            // empty one is accepted only in Ready, becoming an idle Received(null, empty), and
            // throws in any other state, such as Timeout.
            return if (action.packet.isEmpty()) {
                if (state !is ConnectionState.Ready) throw InvalidTransitionError(state, action)
                ConnectionState.Received(state.reader, state.config, null, action.packet)
            } else state
        }

        // Accepted in Ready or in an idle Received (no first message, empty second), the same two
        // states from which mutate actually writes. Disconnecting and Disconnected drop the
        // request, and every other state throws.
        fun reduceRequest(action: Action2.Request): ConnectionState =
            when (state) {
                is ConnectionState.Ready -> ConnectionState.Sent(
                    state.reader,
                    state.config,
                    action.packet,
                    action.waitForReply
                )
                is ConnectionState.Received ->
                    if (state.firstMessage == null && state.secondMessage.isEmpty())
                        ConnectionState.Sent(state.reader, state.config, action.packet, action.waitForReply)
                    else throw InvalidTransitionError(state, action)
                is ConnectionState.Disconnecting,
                is ConnectionState.Disconnected ->
                    // Trying to disconnect or disconnected. Nothing to do.
                    state
                else -> throw InvalidTransitionError(state, action)
            }

        // Keeps the message in NotSent, so a late reply of its type can still be recognised in
        // reduceResponse.
        fun reduceRequestFail(action: Action2.RequestFail): ConnectionState =
            when (state) {
                is ConnectionState.Sent -> ConnectionState.NotSent(state.reader, state.config, state.message)
                is ConnectionState.Disconnected,
                is ConnectionState.Disconnecting,
                is ConnectionState.Invalid -> state
                else -> throw InvalidTransitionError(state, action)
            }

        // The timer captured the Sent message object, so a timer left from an earlier packet
        // object cannot time out a later one. After ListenFor, Sent reuses the first message
        // object, so the original 3-second timer still covers the wait.
        fun reduceTimeout(action: Action2.Timeout): ConnectionState =
            when (state) {
                is ConnectionState.Sent ->
                    if (state.message === action.packet)
                        ConnectionState.Timeout(state.reader, state.config, state.message)
                    else state
                else -> state
            }

        // Closes out the state that mutate posted this Ready from. Identity with secondMessage or
        // with the Sent message makes a stale Ready leave a newer state alone, while Timeout and
        // NotSent accept Ready(null). An acknowledged Sent throws, since mutate schedules a
        // timeout for it instead of posting Ready.
        fun reduceReady(action: Action2.Ready): ConnectionState =
            when (state) {
                is ConnectionState.Ready -> state
                is ConnectionState.Received ->
                    if (action.packet === state.secondMessage) ConnectionState.Ready(state.reader, state.config)
                    else state
                is ConnectionState.Sent -> {
                    if (action.packet === state.message) {
                        if (state.acknowledged) throw InvalidTransitionError(state, action)
                        else ConnectionState.Ready(state.reader, state.config)
                    } else state
                }
                is ConnectionState.Timeout -> ConnectionState.Ready(state.reader, state.config)
                is ConnectionState.NotSent -> ConnectionState.Ready(state.reader, state.config)
                is ConnectionState.Disconnecting,
                is ConnectionState.Disconnected,
                is ConnectionState.Invalid -> state
                else -> throw InvalidTransitionError(state, action)
            }

        // The identity check on expected ensures that the Received has not been replaced since
        // mutate posted this action.
        fun reduceListenFor(action: Action2.ListenFor): ConnectionState {
            return when (state) {
                is ConnectionState.Received ->
                    if (state.secondMessage === action.expected)
                        // Re-enters Sent with acknowledged set, but mutate only writes and
                        // schedules a timeout when the old state is Ready or an idle Received.
                        // From this Received nothing is written; the state just waits for a reply
                        // of the expected type.
                        ConnectionState.Sent(state.reader, state.config, action.packet, true)
                    else state
                is ConnectionState.Disconnecting,
                is ConnectionState.Disconnected,
                is ConnectionState.Invalid -> state
                else -> throw InvalidTransitionError(state, action)
            }
        }

        // The when is exhaustive over the sealed Action2, so a new action type fails to compile
        // until it is routed here.
        return when (action) {
            is Action2.Connect -> reduceConnect(action)
            is Action2.Connected -> reduceConnected(action)
            is Action2.Request -> reduceRequest(action)
            is Action2.Response -> reduceResponse(action)
            is Action2.ListenFor -> reduceListenFor(action)
            is Action2.Ready -> reduceReady(action)
            is Action2.RequestFail -> reduceRequestFail(action)
            is Action2.Timeout -> reduceTimeout(action)
            is Action2.Disconnect -> reduceDisconnect(action)
            is Action2.Disconnected -> reduceDisconnected(action)
            is Action2.NotPaired -> reduceNotPaired(action)
        }
    }

    /**
     * As an AssertionError it is an Error, not an Exception, so handlers for Exception do not
     * catch it; it propagates out of dispatch to whichever thread ran the reduction.
     */
    class InvalidTransitionError(state: ConnectionState, action: Action2) :
        AssertionError("Action ${action::class.java} is not supported in state $state")

    /**
     * Performs the side effects of moving from old to new: it starts the worker on Connecting,
     * closes streams on Disconnecting and Disconnected, writes on Sent, and posts the follow-up
     * for Received, Timeout and NotSent. Follow-ups are posted rather than dispatched, so they run
     * after the current reduction has finished.
     */
    private fun mutate(old: ConnectionState, new: ConnectionState) {
        /**
         * Runs on the worker thread. It opens the SPP characteristic's write stream and packet
         * reader, reports them with Connected, turns every packet read into a posted Response
         * until the stream ends or fails, and finally posts Disconnected.
         */
        fun runReader(socket: BluetoothSocket2) {
            log.d("Starting reader thread")
            var connection: ByteSink? = null
            var reader: StreamPacketReader? = null
            try {
                // The service and the characteristic are matched on the same sppUuid; if either is
                // missing, both streams stay null and the thread only posts Disconnected.
                val sppService = socket.services.find { it.uuid == sppUuid }
                val sppCharacteristic = sppService?.getCharacteristics()?.find { it.uuid == sppUuid }

                if (sppCharacteristic is Characteristic) {
                    connection = sppCharacteristic.openStream()
                    reader = StreamPacketReader(sppCharacteristic.openReader())
                }
            } catch (e: BondingRequiredException) {
                // Dispatched synchronously while the state is still Connecting or Disconnecting.
                // reduceNotPaired throws in any other state.
                dispatch(Action2.NotPaired)
                // If openReader threw after openStream succeeded, the already-opened stream is
                // closed here. Nulling both makes the code below skip straight to posting
                // Disconnected.
                connection?.close()
                connection = null
                reader = null
            } catch (e: SecurityException) {
                log.d("BLUETOOTH_CONNECT permission is denied", e)
                // No state change happens first here; the Disconnected posted below moves the
                // state out of Connecting.
                connection?.close()
                connection = null
                reader = null
            } catch (e: IOException) {
                log.d("Can't open SPP characteristic", e)
                connection?.close()
                connection = null
                reader = null
            }

            // A null connection means nothing was opened, so only the final Disconnected is
            // posted.
            if (connection == null) {
            } else {
                log.d("Connection to SPP is established")

                if (reader == null) {
                } else {
                    // Connected is dispatched synchronously, not posted, so its result is known
                    // here. If the reducer rejected it (state was no longer Connecting), the
                    // streams are closed, Disconnected is posted and the thread returns.
                    if (dispatch(Action2.Connected(reader, connection))) {
                        try {
                            // generateSequence stops at the first null from read. Each packet has
                            // its padding stripped and is posted as a Response, so responses reach
                            // reduce in read order. An IOException ends the loop the same way.
                            generateSequence { reader.read() }
                                .map { it.stripPadding() }
                                .map { Action2.Response(it) }
                                .forEach { post(it) }
                        } catch (e: IOException) {
                            log.d("Error reading data", e)
                        }
                    } else {
                        log.d("Reader is in wrong state. Closing SPP")
                        reader.close()
                        connection.close()
                        post(Action2.Disconnected)
                        return
                    }
                }
            }
            // Reached after the read loop ends or when no stream was opened; reduceDisconnected
            // accepts Disconnected from any state.
            post(Action2.Disconnected)
            log.d("Reader thread stopped")
        }

        /**
         * Closes the reader and write stream of the state being left, if that state held any.
         */
        fun closeSocket() {
            if (old is ReaderHost) {
                old.reader.close()
                old.config.close()
            }
        }

        when (new) {
            is ConnectionState.Connecting -> {
                // Prevents a second worker from being started for a connection attempt that is
                // already running.
                if (old is ConnectionState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                ThreadFactory.newThread("${new.name}-${hashCode()}-worker") { runReader(new.device) }.start()
            }
            is ConnectionState.Disconnecting,
            is ConnectionState.Disconnected -> closeSocket()
            is ConnectionState.Sent -> {
                // These are exactly the two states reduceRequest accepts, so each accepted Request
                // is written once.
                if (old is ConnectionState.Ready ||
                    (old is ConnectionState.Received && old.firstMessage == null && old.secondMessage.isEmpty())
                ) {
                    log.d("App -> Reader ${new.message}")

                    try {
                        new.message.write(new.config)

                        if (new.acknowledged) {
                            // The timer is tagged with the address so that the Received branch can
                            // cancel it with dispatcher.cancel(address) once a reply of the sent
                            // type arrives. If it fires first, reduceTimeout moves to Timeout, and
                            // the exchange ends with Ready(null).
                            dispatcher.scheduleWithTag(address, 3, TimeUnit.SECONDS) {
                                post(Action2.Timeout(new.message))
                            }
                        } else {
                            // Unacknowledged sends finish at once: Ready with the same packet
                            // object returns Sent to Ready.
                            post(Action2.Ready(new.message))
                        }
                    } catch (e: IOException) {
                        log.d("Error sending data", e)
                        // A failed write moves Sent to NotSent, whose branch below then posts
                        // Ready(null).
                        post(Action2.RequestFail)
                    }
                }
            }
            is ConnectionState.Received -> {
                // With no first message there is nothing to match, so Ready is posted at once.
                // Trace: a send of type T expects a reply and the reader answers with an empty
                // packet of another type. Received(T-msg, empty) posts ListenFor, and Sent then
                // waits without writing again. A later T reply gives Received(T-msg, reply), which
                // cancels the timer and posts Ready(reply).
                if (new.firstMessage == null) post(Action2.Ready(new.secondMessage))
                else if (new.firstMessage.type == new.secondMessage.type) {
                    dispatcher.cancel(address)
                    post(Action2.Ready(new.secondMessage))
                } else {
                    post(Action2.ListenFor(new.firstMessage, new.secondMessage))
                }
            }
            is ConnectionState.Timeout,
            is ConnectionState.NotSent -> post(Action2.Ready(null))
            else -> when (old) {
                is ReaderHost -> {
                    // Other new states, such as Ready or Invalid, need no I/O. Leaving a state
                    // that held streams for one that holds none would abandon them, since only the
                    // Disconnecting and Disconnected branches close streams.
                    if (new !is ReaderHost) {
                        // Socket is changed w/o closing
                        throw AssertionError("Leaked connection. $old -> $new")
                    }
                }
                else -> {}
            }
        }
    }
}
