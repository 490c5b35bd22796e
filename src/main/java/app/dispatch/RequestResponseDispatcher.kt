/*
 * Sends printer commands over a transport and routes incoming responses either to the caller
 * waiting for a named reply or to an event channel. A worker launched at construction reads a
 * rendezvous mode channel. In EVENT mode it publishes every response as an event that is not a
 * reply; in RESPONSE mode it leaves responses to waitForResponse. send switches to RESPONSE before
 * transmitting and back to EVENT afterwards, so only one reader takes from the responses channel
 * at a time. When the scope ends, the worker closes the mode and response channels with
 * CancelledException, which send and responseReceived turn into a failed result or a log line.
 */
package app.dispatch

import app.datatypes.FailedCommand
import app.datatypes.SimpleCommand
import app.logging.logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.coroutineContext

class RequestResponseDispatcher(
    private val delegate: Transport,
    private val scope: CoroutineScope,
) {

    companion object {
        private const val LOG_TAG = "RequestResponseDispatcher"
        private const val MAX_RETRIES = 3
    }

    /**
     * Used as the close cause of the channels, so sends on them after shutdown throw this object.
     */
    object CancelledException : Exception("Dispatcher cancelled")

    /**
     * Unlimited, so responseReceived never waits for buffer space; items stay queued until the
     * worker or waitForResponse takes them.
     */
    private val responses = Channel<SimpleCommand>(Channel.UNLIMITED)
    /**
     * Conflated: a slow consumer sees only the latest event, and earlier ones are overwritten.
     */
    private val messages = Channel<QuanetroEvent<SimpleCommand>>(Channel.CONFLATED)
    /**
     * Rendezvous: modes.send suspends until the worker receives the value, so the new mode is in
     * force before send goes on.
     */
    private val modes = Channel<Mode>(capacity = Channel.RENDEZVOUS)

    /**
     * timeout is compared against 2000 ms in waitForResponse to choose between resetting the wait
     * and giving up.
     */
    interface Transport {
        suspend fun send(command: PrinterCommand)
        suspend fun awaitEvent()
        val timeout: Long
    }

    class ProtocolTransport(private val protocol: MeterTransport) : Transport {
        override suspend fun send(command: PrinterCommand) {
            protocol.send(command)
        }

        override suspend fun awaitEvent() {
            protocol.awaitEvent()
        }

        override val timeout: Long
            get() = protocol.timeout
    }

    enum class Mode {
        EVENT,
        RESPONSE,
    }

    /**
     * The worker must be running before any send, because a rendezvous send on modes would
     * otherwise suspend forever.
     */
    init {
        startWorker()
    }

    fun getMessages(): ReceiveChannel<QuanetroEvent<SimpleCommand>> = messages

    /**
     * Once responses is closed by the worker, send throws CancelledException, which is only logged
     * here.
     */
    suspend fun responseReceived(response: SimpleCommand) {
        try {
            responses.send(response)
        } catch (e: CancelledException) {
            logger().log(
                LOG_TAG,
                "responseReceived called but dispatcher is already dead (this is expected when cancelling scope)"
            )
        }
    }

    /**
     * Returns null for commands without a response name, or the matching response. After an
     * IOException it awaits a transport event and calls itself again with retry + 1; retry 3
     * returns null, so there are at most four attempts. Timeout and printer exceptions propagate
     * to the caller.
     */
    suspend fun send(command: PrinterCommand, retry: Int = 0): SimpleCommand? {
        // First check if there is a response expected
        val namedResponse = command.responseCommand.isNotEmpty()
        try {
            if (namedResponse) {
                modes.send(Mode.RESPONSE)
            }
            try {
                withContext(Dispatchers.IO) {
                    delegate.send(command)
                }
                if (!namedResponse) {
                    return null
                }
            } catch (e: PrinterException) {
                // The finally block below is not reached when transmitting fails, so EVENT mode is
                // restored here before rethrowing.
                if (namedResponse) {
                    modes.send(Mode.EVENT)
                }
                throw e
            } catch (e: IOException) {
                if (namedResponse) {
                    modes.send(Mode.EVENT)
                }
                throw e
            }
            try {
                logger().log(
                    LOG_TAG,
                    "Waiting for response ${command.requestCommand} -> ${command.responseCommand}"
                )
                val silent = command.isSilent
                // Silent commands pass their own timeout; others pass 0, which picks the fixed
                // 4000 ms branch.
                return waitForResponse(
                    command.responseCommand,
                    if (silent) command.timeoutMillis else 0,
                    command.isFinal
                )
            } catch (e: ResponseTimeoutException) {
                throw e
            } finally {
                // Runs on return and on every failure while waiting, so the worker resumes
                // publishing events.
                modes.send(Mode.EVENT)
            }
        } catch (e: IOException) {
            // This will block until we acknowledge the event
            logger().log(LOG_TAG, e.toString())
            // The IOException may come from transmitting (already rethrown above) or from waiting;
            // the method then falls through to the retry.
            delegate.awaitEvent()
        } catch (e: CancelledException) {
            return if (namedResponse) {
                FailedCommand(command.responseCommand, PrinterException("Channels closed", e))
            } else {
                null
            }
        }
        // This will automatically repeat the command in case of a failure
        if (retry >= MAX_RETRIES) {
            return null
        }
        logger().log(LOG_TAG, "Timeout retrying send ($retry)...")
        return send(command, retry + 1)
    }

    private suspend fun waitForResponse(
        expected: String,
        optionalTimeout: Long,
        isFinal: Boolean
    ): SimpleCommand? {
        val maxTimeout = 1000 * 10
        val maxTime = System.currentTimeMillis() + maxTimeout
        var optional = false
        outer@ while (true) {
            if (!coroutineContext.isActive) {
                throw CancellationException("Dispatch canclled", null)
            }
            var received: SimpleCommand? = null
            // Keep selecting while a timeout clause asks for a reset
            var waiting = true
            while (waiting) {
                // The lambda result decides the loop: true starts a fresh timeout, false stops
                // with or without a response.
                waiting = select<Boolean> {
                    responses.onReceive {
                        received = it
                        false
                    }
                    // Timeout
                    if (optionalTimeout > 0) {
                        // With a transport timeout below 2000 ms each expiry restarts the wait;
                        // otherwise optional is set and the method returns null.
                        onTimeout(optionalTimeout) {
                            // If there is an optional timeout and the transport timeout is at least 2 seconds, cancel
                            if (delegate.timeout < 2000) {
                                // Reset timeout
                                logger().log(LOG_TAG, "Optional timeout: Reset")
                                true
                            } else {
                                logger().log(LOG_TAG, "Optional timeout: Cancel")
                                optional = true
                                false
                            }
                        }
                    } else {
                        // For example, a transport timeout of 1500 with isFinal true resets every
                        // 4000 ms. With isFinal false it throws after 4000 ms, and with a timeout
                        // of 3000 it always throws.
                        onTimeout(4000) {
                            if (delegate.timeout >= 2000) {
                                logger().log(LOG_TAG, "waitForResponse timeout[${delegate.timeout}] ${expected}")
                                throw ResponseTimeoutException(expected)
                            }
                            if (!isFinal) {
                                throw ResponseTimeoutException(expected)
                            }
                            logger().log(LOG_TAG, "waitForResponse timeout[${delegate.timeout}] ${expected}: Reset")
                            true
                        }
                    }
                }
            }
            // received stays null only when a timeout clause returned false.
            val response = received ?: break@outer
            val isMine = response.command == expected
            // Matching compares the command string with expected exactly; every response is
            // published, marked as matching or not.
            messages.send(QuanetroEvent(response, isMine))
            if (isMine) {
                return response
            } else if (maxTime < System.currentTimeMillis()) {
                throw PrinterException("Timeout: receives other message[${response.command}] after ${maxTimeout}ms but not " +
                        "the requested[${expected}]")
            }
            logger().log(LOG_TAG, "Got unexpected message ${response.command} while waiting for ${expected}")
        }
        if (!optional) {
            throw PrinterException("Message Not Received")
        } else {
            return null
        }
    }

    private fun startWorker() {
        // Parallel worker
        val m = this
        // mode is local to this coroutine, and send changes it only through the modes channel.
        scope.launch {
            var mode = Mode.EVENT
            try {
                while (true) {
                    select<Unit> {
                        m.modes.onReceive {
                            mode = it
                            logger().log(LOG_TAG, "Mode changed to $it")
                        }
                        // In RESPONSE mode the responses clause is not registered, so the select
                        // waits only for the next mode change.
                        if (mode == Mode.EVENT) {
                            m.responses.onReceive {
                                // Unknown message
                                m.messages.send(QuanetroEvent(it, false))
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, including cancellation, closes both input channels before being
                // rethrown; messages is left open.
                logger().log(LOG_TAG, "Scope cancelled, startWorker")
                modes.close(CancelledException)
                responses.close(CancelledException)
                throw e
            }
        }
    }
}
