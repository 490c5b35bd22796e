/*
 * Runs a reader connection over a Bluetooth socket as a state machine. Public session commands,
 * events from two worker threads and follow-ups raised by side effects all become Command values.
 * These are queued on the dispatcher, and reduce folds each one under a lock into a new
 * SessionState. The effects of each change live in mutate: it starts the power-monitor and
 * RX-reader threads, writes messages, schedules timeouts and closes streams. Those effects feed
 * further commands back through dispatch. A connection therefore moves through ConnectingToPw,
 * ConnectedToPw, ConnectingToRx and ConnectedToRx as power codes arrive, and disconnecting tears
 * down RX before the power link.
 */
package payment.state

import app.cardreader.session.readersTransport
import io.DataChunk
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.sdk.info.BluetoothConfig
import app.sdk.info.Clock
import app.thread.Dispatcher
import app.thread.ThreadFactory
import app.update.storage.Cipher2
import apdu.Packet
import apdu.PacketResponse
import apdu.ProcessedResponse
import apdu.ResponseProcessor
import apdu.ResponseReader
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.ReadCharacteristic
import bluetooth.WriteCharacteristic
import java.io.IOException
import java.security.ProviderException
import java.util.concurrent.TimeUnit
import payment.state.SessionController.DeviceTarget
import payment.state.SessionController.EncryptedTarget
import payment.state.SessionController.ReaderEndpoints
import payment.state.SessionController.ReaderLink
import payment.state.SessionController.ReaderTarget
import payment.state.SessionController.SessionCommand
import payment.state.SessionController.SessionState

/**
 * name tags the logger, the worker thread names, the timeout key on the dispatcher and the crash
 * reports. dispatcher runs every queued transition and the acknowledgement timeouts, and clock
 * stamps each worker thread.
 */
internal class ReaderV2Transport(
    private val name: String,
    private val dispatcher: Dispatcher = Dispatcher.readersTransport,
    private val clock: Clock = BluetoothConfig.clock()
) : SessionController {
    /**
     * Guards both posting to the dispatcher and each state update, so queued transitions and the
     * direct ones made by worker threads do not interleave.
     */
    private val lock = Object()

    private val logger = Logger2.datecsV2Transport().get(name)

    /**
     * Starts Disconnected. mutate is passed as the callback that takes the old and next state and
     * performs the side effects of a change.
     */
    private val sessionState = MutableValue.create<SessionState>(
        SessionState.Disconnected,
        ::mutate
    )

    override val state: Observable<SessionState>
        get() = sessionState

    /**
     * Internal events of the machine: those that submit builds from session commands, plus those
     * raised by the worker threads and by mutate. reduce routes each one to a single handler.
     */
    sealed class Command {
        class WakeUp(val payload: ByteArray) : Command() {
            override fun toString() = "WakeUp"
        }

        class ConnectToPw(val name: String, val socket: BluetoothSocket2) : Command() {
            override fun toString() = "ConnectToPw"
        }

        class ConnectedToPw(val device: ByteSource, val power: ByteSource, val sink: ByteSink) : Command() {
            override fun toString() = "ConnectedToPw"
        }

        /**
         * Raised by mutate when a reply's type differs from the message it answers. secondMessage
         * is later matched against the state by identity.
         */
        class ListenFor(val firstMessage: Packet, val secondMessage: Packet) : Command() {
            override fun toString() = "ListenFor"
        }

        /**
         * acknowledged decides what mutate does after writing: wait for a reply under a 10 second
         * timeout, or dispatch Ready at once.
         */
        class Request(val message: Packet, val acknowledged: Boolean) : Command() {
            override fun toString(): String = "Request(${message.offset}, $acknowledged)"
        }

        class Response(val response: apdu.Response) : Command() {
            override fun toString() = "Response"
        }

        /**
         * Carries the sent message, so a timeout that fires after the exchange has moved on to
         * another message is ignored by the identity check.
         */
        class Timeout(val packet: Packet) : Command() {
            override fun toString() = "Timeout"
        }

        class ConnectedToRx(val assembler: ResponseReader, val sink: ByteSink) : Command() {
            override fun toString() = "ConnectedToRx"
        }

        /**
         * code is the single byte of a power notification. data is the status value read once at
         * connect time, and it becomes the wake-up payload kept in AwaitingForPower.
         */
        class PowerInfo(val code: Byte, val data: ByteArray) : Command() {
            override fun toString() = "PowerInfo"
        }

        class SetEncryption(val cipher: Cipher2) : Command() {
            override fun toString() = "SetEncryption"
        }

        /**
         * Ends an exchange. In Sent and Received, packet must be the same instance the state
         * holds. Timeout and NotSent accept any packet, including null.
         */
        class Ready(val packet: Packet?) : Command() {
            override fun toString() = "Ready"
        }

        object RequestFail : Command() {
            override fun toString() = "RequestFail"
        }

        object DisconnectFromPw : Command() {
            override fun toString() = "DisconnectFromPw"
        }

        object DisconnectFromRx : Command() {
            override fun toString() = "DisconnectFromRx"
        }

        object ListenForPw : Command() {
            override fun toString() = "ListenForPw"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }
    }

    /**
     * Each handler returns a new state, returns the same state to ignore the command, or throws
     * UnsupportedActionError for a combination it rejects.
     */
    fun reduce(state: SessionState, command: Command): SessionState =
        when (command) {
            is Command.ConnectToPw -> connectToPw(state, command)
            is Command.ConnectedToPw -> connectedToPw(state, command)
            is Command.ConnectedToRx -> connectedToRx(state, command)
            is Command.DisconnectFromPw -> disconnectFromPw(state, command)
            is Command.DisconnectFromRx -> disconnectFromRx(state, command)
            is Command.PowerInfo -> powerInfo(state, command)
            is Command.SetEncryption -> setEncryption(state, command)
            is Command.Request -> request(state, command)
            is Command.Response -> response(state, command)
            is Command.Ready -> ready(state, command)
            is Command.Timeout -> timeout(state, command)
            is Command.RequestFail -> requestFail(state, command)
            is Command.ListenFor -> listenFor(state, command)
            is Command.Disconnect -> disconnect(state, command)
            is Command.WakeUp -> wakeUp(state, command)
            is Command.ListenForPw -> listenForPw(state, command)
        }

    /**
     * Runs reduce on the current value under the lock and logs the old and new state. The Boolean
     * comes from update. Worker threads call this directly and treat false as the machine not
     * accepting their streams.
     */
    private fun transition(command: Command): Boolean =
        synchronized(lock) {
            sessionState.update { old ->
                val next = reduce(old, command)
                logger.info("State: $old -> $next Action: $command")
                next
            }
        }

    /**
     * Queues the command instead of applying it, so follow-ups raised inside mutate run later on
     * the dispatcher rather than inside the update in progress. return@synchronized makes this
     * method yield Unit.
     */
    private fun dispatch(command: Command) =
        synchronized(lock) {
            dispatcher.post {
                transition(command)
            }
            return@synchronized
        }

    /**
     * Body of the RX worker started by mutate. It opens the TX sink and the RX response reader,
     * hands both over through a direct ConnectedToRx transition, then queues a Response for each
     * reply until reading stops. It finishes by queuing DisconnectFromRx, except when the
     * transition is rejected.
     */
    private fun readRxThread(socket: BluetoothSocket2, time: Long) {
        logger.info("Starting RX reader thread ($time)")
        var sink: ByteSink? = null
        var reader: ResponseReader? = null
        try {
            // A missing service or characteristic, or one of the wrong kind, leaves sink or reader
            // null. That case is handled below as a failed open.
            val service = socket.services
                .firstOrNull { it.uuid == fifthUuid }
            if (service != null) {
                val characteristic = service.getCharacteristics()
                    .firstOrNull { it.uuid == fourthUuid } as? WriteCharacteristic
                sink = characteristic?.openStream()
                val source = service.getCharacteristics()
                    .firstOrNull { it.uuid == thirdUuid } as? ReadCharacteristic
                val assembler = source?.openReader()
                if (assembler != null) {
                    reader = ResponseReader(assembler)
                }
            }
        } catch (e: Exception) {
            // Only I/O and permission failures are absorbed here. The partly opened sink is closed
            // and both values are cleared, so the thread falls through to the shutdown path.
            if (e is IOException || e is SecurityException) {
                logger.error("Can't open RX or TX characteristic", e)
                sink?.close()
                sink = null
                reader = null
            } else {
                throw e
            }
        }

        if (sink != null && reader != null) {
            logger.info("Connections to RX and TX are established")
            // Applied synchronously rather than queued, so the thread knows whether its streams
            // were taken. If they were not, it closes them itself and returns without
            // DisconnectFromRx.
            if (!transition(Command.ConnectedToRx(reader, sink))) {
                logger.info("Reader is in wrong state. Closing RX and TX characteristics")
                reader.close()
                sink.close()
                return
            }

            try {
                // generateSequence stops at the first null from readResponse. An IOException also
                // ends the loop and is only logged.
                generateSequence(reader::readResponse)
                    .map { Command.Response(it) }
                    .forEach { dispatch(it) }
            } catch (e: IOException) {
                logger.error("Error while reading from RX", e)
            }

        } else {
            // A sink opened without a reader is closed here.
            sink?.close()
        }

        logger.info("Stopping RX reader thread ($time)")
        // Reached after a failed open, the end of the stream or a read error. From ConnectingToRx
        // this returns the machine to ConnectedToPw. From a linked state it starts tearing down
        // the power link.
        dispatch(Command.DisconnectFromRx)
    }

    /**
     * Body of the power-monitor worker. It reads the status value once, opens the status sink and
     * the device reader, and registers them through a direct ConnectedToPw transition. It then
     * turns each one-byte notification into a PowerInfo command.
     */
    private fun readPowerThread(socket: BluetoothSocket2, time: Long) {
        logger.info("Starting power state reader thread ($time)")

        var openedStatus: ByteSource? = null
        // Single pass; every break skips straight to the shutdown notification below.
        do {
            try {
                val pwCharacteristicService =
                    socket.services.firstOrNull { it.uuid == fifthUuid } ?: break
                val pwCharacteristic =
                    pwCharacteristicService.getCharacteristics().firstOrNull { it.uuid == firstUuid }
                        ?: break
                // The same characteristic is used as both reader and writer. A failed cast leaves
                // a null, which routes to the else branch below.
                val pwStatus = (pwCharacteristic as? ReadCharacteristic)?.openReader()
                // Kept outside the try so the catch can close the status reader if a later step
                // throws.
                openedStatus = pwStatus
                val pwValue = pwStatus?.read()?.toByteArray()
                val pwStatusSink = (pwCharacteristic as? WriteCharacteristic)?.openStream()
                // pwValue is read once here and reused as the data of every PowerInfo.
                if (pwValue != null && pwStatus != null && pwStatusSink != null) {
                    val card = pwCharacteristicService.getCharacteristics().firstOrNull { it.uuid == secondUuid }
                        ?: break
                    val device = (card as? ReadCharacteristic)?.openReader() ?: break
                    device.use {
                        logger.info("Connection to PW is established")
                        // Direct transition, as in the RX thread. On false, the thread closes all
                        // three streams and returns without DisconnectFromPw.
                        if (!transition(
                                Command.ConnectedToPw(
                                    device,
                                    pwStatus,
                                    pwStatusSink
                                )
                            )
                        ) {
                            device.close()
                            pwStatus.close()
                            pwStatusSink.close()
                            return
                        }

                        // Reads until the device reader yields null. Chunks of any length other
                        // than one byte are logged and dropped. For example, a chunk holding the
                        // single byte 49 becomes PowerInfo(49, pwValue), which moves ConnectedToPw
                        // or AwaitingForPower to ConnectingToRx.
                        generateSequence { device.read() }
                            .map {
                                logger.info("New power info: $it")
                                it
                            }
                            .filter { it.size == 1 }
                            .map { Command.PowerInfo(it.get(0), pwValue) }
                            .forEach { dispatch(it) }
                    }
                } else {
                    pwStatus?.close()
                    pwStatusSink?.close()
                    logger.warn("Can't get CN characteristic value")
                    break
                }
            } catch (e: Exception) {
                // As in the RX thread, only I/O and permission failures are absorbed. Anything
                // else propagates and skips the DisconnectFromPw below.
                if (e is IOException || e is SecurityException) {
                    logger.error("PW characteristic closed", e)
                    openedStatus?.close()
                } else {
                    throw e
                }
            }
        } while (false)

        logger.info("Finishing power state reader thread ($time)")
        // Tells the machine the power link has ended. From ConnectingToPw or a cancelled attempt
        // this reaches Disconnected. A state holding an RX link tears RX down first.
        dispatch(Command.DisconnectFromPw)
    }

    /**
     * Only a Disconnected machine starts a connection. Entering ConnectingToPw makes mutate start
     * the power-monitor thread on the socket.
     */
    private fun connectToPw(state: SessionState, command: Command.ConnectToPw): SessionState {
        if (state !is SessionState.Disconnected) {
            return state
        }
        return SessionState.ConnectingToPw(command.name, command.socket)
    }

    /**
     * Attaches the power streams. If Disconnect arrived while connecting, the streams go straight
     * to DisconnectingFromPw so that mutate closes them.
     */
    private fun connectedToPw(state: SessionState, action: Command.ConnectedToPw) =
        when (val it = state) {
            is SessionState.ConnectingToPw -> SessionState.ConnectedToPw(
                it.name, it.device, ReaderEndpoints(
                    action.device,
                    action.power,
                    action.sink
                )
            )
            is SessionState.CancellingConnectionAttempt -> SessionState.DisconnectingFromPw(
                ReaderEndpoints(
                    action.device,
                    action.power,
                    action.sink
                )
            )
            else -> state
        }

    /**
     * Only ConnectingToRx takes the RX link.
     */
    private fun connectedToRx(state: SessionState, action: Command.ConnectedToRx) =
        when (val it = state) {
            is SessionState.ConnectingToRx -> SessionState.ConnectedToRx(
                it.name,
                it.device,
                it.endpoints,
                ReaderLink(action.assembler, action.sink)
            )
            else -> state
        }

    /**
     * When the power side ends, states without links become Disconnected. States holding an RX
     * link drop their endpoints (null) and tear RX down first, so the later DisconnectFromRx ends
     * in Disconnected instead of DisconnectingFromPw. Branches are tried in order, so
     * DisconnectingFromRx is matched before ReaderTarget.
     */
    private fun disconnectFromPw(state: SessionState, action: Command.DisconnectFromPw) =
        when (val it = state) {
            is SessionState.CancellingConnectionAttempt,
            is SessionState.ConnectingToPw,
            is SessionState.DisconnectingFromPw,
            -> SessionState.Disconnected
            is SessionState.DisconnectingFromRx -> SessionState.DisconnectingFromRx(null, it.link)
            is ReaderTarget -> SessionState.DisconnectingFromRx(null, it.link)
            is DeviceTarget -> SessionState.Disconnected
            else -> throw UnsupportedActionError(it, action)
        }

    /**
     * DisconnectingFromRx with endpoints continues to DisconnectingFromPw; with null endpoints
     * (power already gone) it ends Disconnected. Losing RX in an active state also tears down
     * power. An RX thread that failed during ConnectingToRx falls back to ConnectedToPw, where a
     * later code 49 starts a new RX thread.
     */
    private fun disconnectFromRx(state: SessionState, action: Command.DisconnectFromRx) =
        when (val it = state) {
            is SessionState.DisconnectingFromRx ->
                it.endpoints?.let { endpoints ->
                    SessionState.DisconnectingFromPw(endpoints)
                } ?: SessionState.Disconnected
            is ReaderTarget -> SessionState.DisconnectingFromPw(it.endpoints)
            is SessionState.ConnectingToRx -> SessionState.ConnectedToPw(it.name, it.device, it.endpoints)
            is SessionState.ConnectedToPw -> it
            else -> it
        }

    /**
     * Only codes 48 and 49 are acted on. Code 48 in ConnectedToPw parks the machine in
     * AwaitingForPower, keeping the status value as the wake-up payload. Code 49 moves
     * ConnectedToPw or AwaitingForPower to ConnectingToRx, whose mutate starts the RX thread.
     * Other codes and states are ignored.
     */
    private fun powerInfo(state: SessionState, action: Command.PowerInfo) =
        when (action.code.toInt()) {
            48 -> when (val it = state) {
                is SessionState.ConnectedToPw -> SessionState.AwaitingForPower(
                    it.name,
                    it.device,
                    it.endpoints,
                    action.data
                )
                else -> state
            }
            49 -> when (val it = state) {
                is SessionState.ConnectedToPw -> SessionState.ConnectingToRx(it.name, it.device, it.endpoints)
                is SessionState.AwaitingForPower -> SessionState.ConnectingToRx(it.name, it.device, it.endpoints)
                else -> state
            }
            else -> state
        }

    /**
     * Encryption is taken only in the idle unencrypted RX state. Elsewhere the cipher is discarded
     * without notice.
     */
    private fun setEncryption(state: SessionState, action: Command.SetEncryption) =
        when (val it = state) {
            is SessionState.ConnectedToRx -> SessionState.Encrypted(it.name, it.device, it.endpoints, it.link, action.cipher)
            else -> state
        }

    /**
     * A request opens an exchange only from an idle RX state, and the cipher is kept if one is
     * held. Requests before RX is linked or during teardown are ignored; other states throw.
     */
    private fun request(state: SessionState, action: Command.Request) =
        when (val it = state) {
            is SessionState.Encrypted -> SessionState.Sent(it.name, it.device, it.endpoints, it.link, it.cipher, action.message, action.acknowledged)
            is SessionState.ConnectedToRx -> SessionState.Sent(
                it.name,
                it.device,
                it.endpoints,
                it.link,
                null,
                action.message,
                action.acknowledged
            )
            is SessionState.Received -> {
                // true (a pending first message, or a non-empty reply) rejects the request. Only
                // no first message together with an empty reply lets it through to Sent, which
                // mutate then writes.
                val isReadyForMessage = it.firstMessage != null || !it.secondMessage.isEmpty

                if (isReadyForMessage) {
                    throw UnsupportedActionError(
                        it,
                        action
                    )
                } else {
                    SessionState.Sent(it.name, it.device, it.endpoints, it.link, it.cipher, action.message, action.acknowledged)
                }
            }
            is SessionState.AwaitingForPower -> it
            is SessionState.DisconnectingFromRx -> it
            is SessionState.DisconnectingFromPw -> it
            is SessionState.Disconnected -> it
            is SessionState.ConnectedToPw -> it
            is SessionState.ConnectingToRx -> it
            else -> throw UnsupportedActionError(it, action)
        }

    /**
     * Validates and unwraps a reply, then matches it to the exchange in progress. Replies during
     * the power wait or teardown are dropped, and states without an RX link throw.
     */
    private fun response(state: SessionState, action: Command.Response): SessionState {
        return when (state) {
            is SessionState.AwaitingForPower -> state
            is SessionState.DisconnectingFromRx -> state
            is SessionState.DisconnectingFromPw -> state
            is SessionState.Disconnected -> state
            is ReaderTarget -> {
                val response = action.response
                // A response with isEncrypted false is logged as a CRC failure. That case and a
                // nonzero status both tear RX down.
                if (!response.isEncrypted) {
                    logger.warn("Invalid CRC in received container")
                    SessionState.DisconnectingFromRx(state.endpoints, state.link)
                } else if (response.status != 0) {
                    logger.warn("Unmanageable error received from peripheral ${response.status}")
                    SessionState.DisconnectingFromRx(state.endpoints, state.link)
                } else {
                    val packet: Packet
                    // ResponseProcessor replies need the state's cipher to be processed, while
                    // PacketResponse replies already carry the packet.
                    if (response is ResponseProcessor) {
                        if (state !is EncryptedTarget) {
                            logger.warn(
                                "Encrypted command received while we don't have encrypted connection [${state.javaClass.simpleName}]"
                            )
                            return SessionState.DisconnectingFromRx(state.endpoints, state.link)
                        }

                        val cipher = state.cipher ?: run {
                            logger.warn(
                                "Encrypted command received while encryption is not set to current state [${state.javaClass.simpleName}]"
                            )

                            return SessionState.DisconnectingFromRx(state.endpoints, state.link)
                        }

                        var processed: ProcessedResponse? = null
                        // Index errors, and IOExceptions caused by a ProviderException, are
                        // reported and end RX. Other IOExceptions propagate out of reduce.
                        try {
                            processed = response.process(cipher)
                            packet = processed.packet
                        } catch (e: ArrayIndexOutOfBoundsException) {
                            DatecsV2CrashReporter.INSTANCE.reportArrayIndexOutOfBounds(name, processed)
                            return SessionState.DisconnectingFromRx(state.endpoints, state.link)
                        } catch (e: IOException) {
                            if (e.cause is ProviderException) {
                                DatecsV2CrashReporter.INSTANCE.reportChannelEncryptionFailure(name, processed)
                                return SessionState.DisconnectingFromRx(state.endpoints, state.link)
                            } else {
                                throw e
                            }
                        }
                    } else if (response is PacketResponse) {
                        packet = response.packet
                    } else {
                        throw AssertionError("Unsupported container type ${response.javaClass}")
                    }

                    logger.info("App <- Reader $packet")
                    // In Sent, an empty packet or one of the sent message's type becomes the
                    // reply; another type is ignored. For example, sending type X and receiving
                    // type X gives Received(message, reply), and mutate then cancels the timeout
                    // and dispatches Ready.
                    if (state is SessionState.Sent) {
                        if (packet.isEmpty || state.message.type == packet.type) {
                            SessionState.Received(
                                state.name,
                                state.device,
                                state.endpoints,
                                state.link,
                                state.cipher,
                                state.message,
                                packet
                            )
                        } else {
                            state
                        }
                    } else if (state is SessionState.Received) {
                        // For a further reply while Received, an empty packet replaces the reply.
                        // The first message is also dropped if the previous reply already matched
                        // its type. A packet of the first message's type replaces the reply;
                        // anything else is ignored.
                        if (packet.isEmpty) {
                            if (state.firstMessage != null && state.firstMessage.type == state.secondMessage.type) {
                                SessionState.Received(
                                    state.name,
                                    state.device,
                                    state.endpoints,
                                    state.link,
                                    state.cipher,
                                    null,
                                    packet
                                )
                            } else {
                                SessionState.Received(
                                    state.name,
                                    state.device,
                                    state.endpoints,
                                    state.link,
                                    state.cipher,
                                    state.firstMessage,
                                    packet
                                )
                            }
                        } else if (state.firstMessage?.type == packet.type) {
                            SessionState.Received(
                                state.name,
                                state.device,
                                state.endpoints,
                                state.link,
                                state.cipher,
                                state.firstMessage,
                                packet
                            )
                        } else {
                            state
                        }
                    } else if (state is SessionState.NotSent) {
                        // After a failed write, an empty packet is taken as an unsolicited event,
                        // while a reply of the failed message's type tears RX down.
                        if (packet.isEmpty) {
                            SessionState.Received(state.name, state.device, state.endpoints, state.link, state.cipher, null, packet)
                        } else if (state.message.type == packet.type) {
                            SessionState.DisconnectingFromRx(state.endpoints, state.link)
                        } else {
                            state
                        }
                    } else if (!packet.isEmpty) {
                        state
                    } else if (state is SessionState.ConnectedToRx) {
                        SessionState.Received(state.name, state.device, state.endpoints, state.link, null, null, packet)
                    } else if (state is SessionState.Encrypted) {
                        SessionState.Received(state.name, state.device, state.endpoints, state.link, state.cipher, null, packet)
                    } else {
                        throw UnsupportedActionError(state, action)
                    }
                }
            }
            else -> throw AssertionError("Received command in unappropriated state")
        }
    }

    /**
     * Only AwaitingForPower acts on a wake-up. It enters WakingUp holding both the stored status
     * value and the caller's payload, and mutate writes the caller's payload to the power sink.
     * While RX is connecting or linked, the request is ignored.
     */
    private fun wakeUp(state: SessionState, action: Command.WakeUp): SessionState {
        if (state is SessionState.AwaitingForPower) {
            return SessionState.WakingUp(state.name, state.device, state.endpoints, state.wakeUpPayload, action.payload)
        } else if (state is SessionState.ConnectingToRx) {
            return state
        } else if (state is ReaderTarget) {
            return state
        } else {
            throw UnsupportedActionError(state, action)
        }
    }

    /**
     * Continues an exchange whose reply had another type by re-entering the first message as an
     * acknowledged Sent. mutate does not write it again, so the timeout from the original write
     * keeps running. The identity check drops a ListenFor made for an earlier reply.
     */
    private fun listenFor(state: SessionState, action: Command.ListenFor) =
        when (val it = state) {
            is SessionState.AwaitingForPower -> it
            is SessionState.DisconnectingFromRx -> it
            is SessionState.DisconnectingFromPw -> it
            is SessionState.Disconnected -> it
            is SessionState.Received -> {
                if (it.secondMessage === action.secondMessage) {
                    SessionState.Sent(
                        it.name,
                        it.device,
                        it.endpoints,
                        it.link,
                        it.cipher,
                        action.firstMessage,
                        true
                    )
                } else {
                    state
                }
            }
            else -> throw UnsupportedActionError(it, action)
        }

    /**
     * WakingUp returns to AwaitingForPower once the payload has been written; teardown states
     * ignore the command.
     */
    private fun listenForPw(state: SessionState, action: Command.ListenForPw): SessionState {
        if (state is SessionState.WakingUp) {
            return SessionState.AwaitingForPower(state.name, state.device, state.endpoints, state.wakeUpPayload)
        } else if (state is SessionState.DisconnectingFromRx || state is SessionState.DisconnectingFromPw || state is SessionState.Disconnected) {
            return state
        } else {
            throw UnsupportedActionError(state, action)
        }
    }

    /**
     * Disconnect unwinds from the outermost link: RX first when linked, then power. Teardown
     * states carry on. A pending power connect becomes CancellingConnectionAttempt, so its streams
     * are closed when they arrive. Any other state goes straight to Disconnected.
     */
    private fun disconnect(state: SessionState, action: Command.Disconnect) =
        when (val it = state) {
            is SessionState.DisconnectingFromRx -> it
            is SessionState.DisconnectingFromPw -> it
            is SessionState.Disconnected -> it
            is ReaderTarget -> SessionState.DisconnectingFromRx(it.endpoints, it.link)
            is DeviceTarget -> SessionState.DisconnectingFromPw(it.endpoints)
            is SessionState.ConnectingToPw -> SessionState.CancellingConnectionAttempt
            else -> SessionState.Disconnected
        }

    /**
     * Only the timeout for the message held in Sent counts. mutate then queues Ready(null) to
     * return to idle.
     */
    private fun timeout(state: SessionState, action: Command.Timeout) =
        when (val it = state) {
            is SessionState.Sent -> {
                if (it.message === action.packet) {
                    SessionState.Timeout(it.name, it.device, it.endpoints, it.link, it.cipher, it.message)
                } else {
                    it
                }
            }
            else -> it
        }

    /**
     * A failed write moves Sent to NotSent, which mutate resolves with Ready(null).
     */
    private fun requestFail(state: SessionState, action: Command.RequestFail) =
        when (val it = state) {
            is SessionState.Sent -> SessionState.NotSent(
                it.name,
                it.device,
                it.endpoints,
                it.link,
                it.cipher,
                it.message
            )
            is SessionState.AwaitingForPower -> it
            is SessionState.Disconnected -> it
            is SessionState.DisconnectingFromRx -> it
            is SessionState.DisconnectingFromPw -> it
            else -> throw UnsupportedActionError(it, action)
        }

    /**
     * Returns an exchange to idle, choosing ConnectedToRx or Encrypted by whether a cipher is
     * held. Ready for an acknowledged Sent throws; those exchanges end through a reply or a
     * timeout.
     */
    private fun ready(state: SessionState, action: Command.Ready) =
        when (val it = state) {
            is SessionState.Received ->
                if (action.packet === it.secondMessage) {
                    if (it.cipher == null) {
                        SessionState.ConnectedToRx(it.name, it.device, it.endpoints, it.link)
                    } else {
                        SessionState.Encrypted(it.name, it.device, it.endpoints, it.link, it.cipher)
                    }
                } else {
                    it
                }
            is SessionState.Sent -> {
                if (action.packet === it.message) {
                    if (!it.acknowledged) {
                        if (it.cipher == null) {
                            SessionState.ConnectedToRx(
                                it.name,
                                it.device,
                                it.endpoints,
                                it.link
                            )
                        } else {
                            SessionState.Encrypted(it.name, it.device, it.endpoints, it.link, it.cipher)
                        }
                    } else {
                        throw UnsupportedActionError(it, action)
                    }
                } else {
                    it
                }
            }
            is SessionState.Timeout ->
                if (it.cipher == null) SessionState.ConnectedToRx(it.name, it.device, it.endpoints, it.link)
                else SessionState.Encrypted(it.name, it.device, it.endpoints, it.link, it.cipher)
            is SessionState.NotSent ->
                if (it.cipher == null) SessionState.ConnectedToRx(it.name, it.device, it.endpoints, it.link)
                else SessionState.Encrypted(it.name, it.device, it.endpoints, it.link, it.cipher)
            is SessionState.AwaitingForPower -> it
            is SessionState.ConnectedToRx -> it
            is SessionState.Encrypted -> it
            is SessionState.DisconnectingFromRx -> it
            is SessionState.DisconnectingFromPw -> it
            is SessionState.Disconnected -> it
            else -> throw UnsupportedActionError(it, action)
        }

    /**
     * Side effects of a change, called with the old and new state. The two connecting states each
     * start a worker thread and refuse a transition from the same state into itself. Sent writes
     * the message. Received, Timeout, NotSent and WakingUp queue the next command, and the
     * teardown states close streams.
     */
    internal fun mutate(state: SessionState, next: SessionState) {
        when (next) {
            is SessionState.ConnectingToRx -> {
                if (state is SessionState.ConnectingToRx) {
                    throw AssertionError("The state transition is not allowed")
                }

                // The clock time names the thread and appears in its start and stop log lines,
                // telling successive workers apart.
                val time = clock.now()
                ThreadFactory.newThread("${next.name}-$time-rx-reader") { readRxThread(next.device, time) }.start()
            }

            is SessionState.ConnectingToPw -> {
                if (state is SessionState.ConnectingToPw) {
                    throw AssertionError("The state transition is not allowed")
                }

                val time = clock.now()
                ThreadFactory.newThread("${next.name}-$time-pw-monitor") { readPowerThread(next.device, time) }.start()
            }
            is SessionState.Sent -> {
                // Entering Sent from ConnectedToRx or Encrypted writes, and so does a new request taken
                // while the reader's own event is received (no first message). Sent reached from a
                // reply (ListenFor) writes nothing; it only waits for a further reply to the same message.
                if (state is SessionState.ConnectedToRx || state is SessionState.Encrypted ||
                    state is SessionState.Received && state.firstMessage == null) {
                    logger.info("App -> Reader ${next.message}")
                    try {
                        // The cipher is null on an unencrypted link. The encoded data is written
                        // to the RX link's sink.
                        val data = next.message.encrypt(next.cipher, 0)
                        data.write(next.link.settings)
                        if (next.acknowledged) {
                            // The timeout is keyed by name so the matching reply can cancel it.
                            dispatcher.schedule(name, 10, TimeUnit.SECONDS) { dispatch(Command.Timeout(next.message)) }
                        } else {
                            dispatch(Command.Ready(next.message))
                        }
                    } catch (e: IOException) {
                        logger.error("Error sending data", e)
                        dispatch(Command.RequestFail)
                    }
                }
            }
            is SessionState.Received ->
                when {
                    // No first message means an unsolicited reply, finished at once. Matching
                    // types finish the exchange and cancel its timeout. Otherwise the machine goes
                    // back to Sent to wait for a reply of the right type.
                    next.firstMessage == null -> dispatch(Command.Ready(next.secondMessage))
                    next.firstMessage.type == next.secondMessage.type -> {
                        dispatcher.cancel(name)
                        dispatch(Command.Ready(next.secondMessage))
                    }
                    else -> dispatch(Command.ListenFor(next.firstMessage, next.secondMessage))
                }
            is SessionState.Timeout, is SessionState.NotSent ->
                dispatch(Command.Ready(null))
            is SessionState.WakingUp -> try {
                // The wake-up payload goes to the power status sink; a failed write disconnects.
                next.endpoints.sink.write(DataChunk.of(next.responsePayload))
                dispatch(Command.ListenForPw)
            } catch (e: IOException) {
                logger.error("Error sending waking up sequence", e)
                dispatch(Command.Disconnect)
            }
            is SessionState.AwaitingForPower ->
                if (state is ReaderTarget) {
                    // Entering AwaitingForPower from a state holding an RX link closes that link.
                    state.link.reader.close()
                    state.link.settings.close()
                }
            is SessionState.DisconnectingFromRx ->
                if (state is SessionState.DisconnectingFromRx) {
                    if (next.endpoints != null) {
                        throw AssertionError()
                    }
                } else {
                    next.link.reader.close()
                    next.link.settings.close()
                }
            is SessionState.DisconnectingFromPw ->
                when (state) {
                    is SessionState.DisconnectingFromPw -> throw AssertionError()
                    else -> {
                        // All three power streams are closed on the first entry; re-entering this
                        // state from itself is refused.
                        next.endpoints.device.close()
                        next.endpoints.power.close()
                        next.endpoints.sink.close()
                    }
                }
            else -> {
            }
        }
    }

    /**
     * Maps each session command to its internal command and queues it, so the call returns before
     * the command takes effect.
     */
    override fun submit(command: SessionCommand) {
        logger.info("Scheduling command $command")
        val action =
            when (command) {
                is SessionCommand.Connect -> Command.ConnectToPw(command.name, command.device)
                is SessionCommand.Disconnect -> Command.Disconnect
                is SessionCommand.Send -> Command.Request(command.message, command.acknowledged)
                is SessionCommand.Encrypt -> Command.SetEncryption(command.cipher)
                is SessionCommand.WakeUp -> Command.WakeUp(command.payload)
            }
        dispatch(action)
    }

    /**
     * Thrown from reduce for rejected state and command pairs. As an Error, it is not caught by
     * the Exception handlers in the worker threads.
     */
    class UnsupportedActionError(
        state: SessionState,
        action: Command
    ) :
        AssertionError("Action $action is not supported in state $state")
}
