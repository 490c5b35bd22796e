/*
 * Runs batches of printer and meter commands one batch at a time through a single send worker,
 * while a separate receive worker reads messages from the transport and passes them to the
 * dispatcher. A caller of sendMultiple queues a RequestBatch that carries its own reply channel,
 * then suspends until the send worker replies with a BatchResult. The send worker sends each
 * command through the dispatcher, polls status after broadcast or optional commands, and ends a
 * batch at the first failed response. connect must run before sending, because it starts both
 * workers; stop cancels them, disconnects the transport and waits for both jobs to end.
 */
package app.binary

import app.datatypes.FailedCommand
import app.datatypes.Message2
import app.datatypes.SimpleCommand
import app.dispatch.QuanetroClient
import app.dispatch.MeterTransport
import app.dispatch.PrinterCommand
import app.dispatch.PrinterException
import app.dispatch.RequestResponseDispatcher
import app.dispatch.QuanetroEvent
import app.util.safeSend
import app.messages.ResponseFactory.RmMessage
import app.messages.ResponseFactory.RpMessage
import gardaria.messages.SinglePayload
import gardaria.messages.StatusReport
import app.logging.LoggerFactory2
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException

/**
 * Each worker is launched in scope with its own context taken from the last two parameters.
 */
class DefaultQuanetroClient(
    private val protocol: MeterTransport,
    private val requestResponseDispatcher: RequestResponseDispatcher,
    private val messageFactory: MessageFactory,
    private val scope: CoroutineScope,
    private val receiveWorkerContext: CoroutineContext,
    private val sendWorkerContext: CoroutineContext,
) : QuanetroClient {

    /**
     * Both workers run on Dispatchers.IO, each with its own coroutine name, which shows up in the
     * log lines.
     */
    constructor(
        protocol: MeterTransport,
        requestResponseDispatcher: RequestResponseDispatcher,
        messageFactory: MessageFactory,
        scope: CoroutineScope,
    ) : this(
        protocol,
        requestResponseDispatcher,
        messageFactory,
        scope,
        Dispatchers.IO + CoroutineName("receiveWorker"),
        Dispatchers.IO + CoroutineName("sendWorker"),
    )

    companion object {}
    /**
     * Holds up to 20 batches; when it is full, sendMultiple suspends in send until the send worker
     * takes a batch.
     */
    private val requestQueue = Channel<RequestBatch>(20)

    override fun events(): ReceiveChannel<QuanetroEvent<SimpleCommand>> =
        requestResponseDispatcher.getMessages()

    override fun connectionState(): StateFlow<Boolean> = protocol.connectionState

    /**
     * The transport connects first. start throws if a receive worker from an earlier connect is
     * still running, so a second connect without a disconnect in between fails.
     */
    override suspend fun connect() {
        protocol.connect()
        start()
    }

    override suspend fun disconnect() {
        stop()
    }

    override suspend fun sendMultiple(requests: List<PrinterCommand>): List<SimpleCommand> {
        // An empty list returns at once and never reaches the queue.
        if (requests.isEmpty()) return emptyList()

        // This is a rendezvous channel that carries exactly one reply from the send worker.
        val channel = Channel<BatchResult>()

        val batch = RequestBatch(requests, channel)
        LoggerFactory2.logger.debug("GardariaQuanetroClient",
            "Queue request CMD=${batch.describeCommands()} t=${Thread.currentThread().name}"
        )

        requestQueue.send(batch)

        try {
            val result = channel.receive()

            // A batch-level error takes priority; otherwise the first FailedCommand in the results
            // is used. For example, messages [ok, FailedCommand(e)] with error null throw e.
            val error = result.error ?: result.messages
                .filterIsInstance<FailedCommand>()
                .firstOrNull()?.error

            if (error != null) {
                // The stack trace is replaced by the frames of the cause (or of the error itself)
                // whose class name contains a fixed package substring, followed by the current
                // call stack, so the trace leads back to the caller.
                val filtered = (error.cause ?: error).stackTrace.filter { it.className.contains("com.cabonline") }.toTypedArray()
                error.stackTrace = filtered + Exception().stackTrace
                throw error
            }

            return result.messages
        } finally {
            // Runs on every exit path, including when the caller is cancelled while suspended in
            // receive.
            channel.close()
        }
    }

    /**
     * Starts the send worker and the receive worker.
     * Both keep running until [stop] cancels them.
     */
    fun start() {
        startReceiveWorker()
        startSendWorker()
    }

    /**
     * Both jobs are cancelled before the transport disconnects. An IOException that the disconnect
     * causes in the receive worker then reaches ensureActive, which ends the loop instead of
     * starting a reconnect.
     */
    suspend fun stop() {
        receiveJob.cancel()
        sendJob.cancel()
        protocol.disconnect()
        receiveJob.join()
        sendJob.join()
    }

    /**
     * Both jobs start out completed, so the first startReceiveWorker passes its isCompleted check,
     * and a stop before any start only joins jobs that are already finished.
     */
    private var receiveJob: Job = Job().also { it.complete() }
    private var sendJob: Job = Job().also { it.complete() }

    private fun startReceiveWorker() {
        if (!receiveJob.isCompleted) {
            LoggerFactory2.logger.warn("GardariaQuanetroClient","Job started without being completed")
            error("Job started without being completed")
        }

        LoggerFactory2.logger.debug("GardariaQuanetroClient","startReceiveWorker t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        receiveJob = scope.launch(receiveWorkerContext) {

            // Each pass reads either one message or a whole receiveMessages session; an error ends
            // the pass, and the loop starts it again.
            while (isActive) {

                try {
                    // In callback mode, runBlocking makes the callback wait until dispatch
                    // finishes, so messages reach the dispatcher in the order they arrive.
                    if (protocol is PacketProtocol) {
                        protocol.receiveMessages { message -> // Called for each received message
                            runBlocking { dispatchMessage(message) } // Dispatch the message before the callback returns
                        }
                    } else {
                        val message = protocol.readMessages() // Read the next message from the protocol
                        dispatchMessage(message)
                    }
                } catch (e: IOException) {
                    ensureActive() // bail-out if this worker was cancelled
                    LoggerFactory2.logger.warn("GardariaQuanetroClient", "Read disconnected: ${e.message}: \n ${e.stackTraceToString()}")
                    try {
                        // If reconnecting fails, the worker waits one second and the loop tries to
                        // read again, which can fail and lead to another reconnect.
                        protocol.reconnect()
                        LoggerFactory2.logger.warn("GardariaQuanetroClient","Read reconnected")
                    } catch (e: IOException) {
                        delay(1000)
                    }
                } catch (e: CancellationException) {
                    LoggerFactory2.logger.debug("GardariaQuanetroClient", "Scope cancelled, receiveWorker stopped")
                    break
                } catch (e: Exception) {
                    // Any other exception is logged and reading carries on.
                    LoggerFactory2.logger.warn("GardariaQuanetroClient","Got exception in ReceiveWorker while reading message $e")
                    e.printStackTrace()
                }
            }
        }
    }

    private fun startSendWorker() {
        LoggerFactory2.logger.debug("GardariaQuanetroClient","startSendWorker t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        // Handles one batch at a time in queue order, so commands from different callers never
        // interleave.
        sendJob = scope.launch(sendWorkerContext) {
            for (entry in requestQueue) {
                LoggerFactory2.logger.debug("GardariaQuanetroClient","Got send-entry req: ${entry.describeCommands()}, resp: ${entry.describeResponses()}, t=${Thread.currentThread().name} n=${this.coroutineContext[CoroutineName]}")

                val result = try {
                    BatchResult(messages = performRequests(entry.requests), error = null)
                } catch (e: CancellationException) {
                    // The worker was stopped: the current and all queued batches get an error reply.
                    withContext(NonCancellable) {
                        // NonCancellable lets these replies go out while the coroutine is
                        // cancelled; without it, the suspending sends would throw, and waiting
                        // callers would get no answer.
                        entry.receiveChannel.safeSend(BatchResult(messages = emptyList(), error = PrinterException("Client disconnected", e)))
                        while (true) {
                            // tryReceive drains the queue without suspending and stops once it is
                            // empty.
                            val queued = requestQueue.tryReceive().getOrNull() ?: break
                            queued.receiveChannel.safeSend(BatchResult(messages = emptyList(), error = PrinterException("Client disconnected", e)))
                        }
                    }
                    // Rethrowing ends the for loop and the job. Exceptions other than the three
                    // caught here also end the worker.
                    throw e
                } catch (e: PrinterException) {
                    BatchResult(messages = emptyList(), error = e)
                } catch (e: IOException) {
                    // The IOException is wrapped so that callers only ever get a PrinterException.
                    BatchResult(messages = emptyList(), error = PrinterException("Got IOException", e))
                }

                entry.receiveChannel.safeSend(result)
            }
        }
    }

    private suspend fun dispatchMessage(message: Message2) {
        try {
            val response = messageFactory.parseMessage(message)
            // requestCounter starts at -1, so the first parsed message gets 0, then 1, and so on.
            // Only the receive worker changes it.
            response.sequenceNumber = ++requestCounter
            requestResponseDispatcher.responseReceived(response)
        } catch (e: CancellationException) {
            LoggerFactory2.logger.debug("GardariaQuanetroClient", "Scope cancelled, receiveWorker stopped")
            // The cancellation is rethrown so it reaches the receive loop, which breaks on
            // CancellationException.
            throw CancellationException("", e)
        } catch (e: IllegalArgumentException) {
            // A message that fails to parse still reaches the dispatcher, as a FailedCommand keyed
            // by its first packet's commandKey.
            requestResponseDispatcher.responseReceived(FailedCommand(message.packets.first().commandKey, PrinterException("Could not create message data", e)))
        } catch (e: Exception) {
            LoggerFactory2.logger.warn("GardariaQuanetroClient", "Got exception in ReceiveWorker while handling message data $e")
            e.printStackTrace()
            requestResponseDispatcher.responseReceived(FailedCommand(message.packets.first().commandKey, PrinterException("Unknown exception", e)))
        }
    }

    private var requestCounter = -1

    private suspend fun performRequests(requests: List<PrinterCommand>): List<SimpleCommand> {
        val allResponses = mutableListOf<SimpleCommand>()

        for (request in requests) {
            val response = requestResponseDispatcher.send(request)

            val isError = response is FailedCommand

            // A successful broadcast waits 5 s and then polls until the printer is ready.
            // RpMessage is refused here because its own wait would call RpMessage again.
            if (!isError && request.isBroadcast) {
                if (request is RpMessage) throw PrinterException("Get printer status is not allowed to wait for printer ready! Would cause an infinite loop.")
                delay(5000L)
                waitPrinterReady()
            }

            // A successful optional command polls meter status for up to about 10 s. RmMessage is
            // refused for the same reason RpMessage is refused above.
            if (!isError && request.isOptional) {
                if (request is RmMessage) throw PrinterException("Get Meter status is not allowed when calling Meter status! Would cause an infinite loop.")
                waitStatusReady()
            }

            // The command's own delay applies even after an error response.
            delay(request.delayMillis)

            if (response != null) allResponses += response

            // The failed response is kept and the rest is skipped; for [A ok, B failed, C], the
            // result is [A, B], and C is never sent.
            if (isError) break // Stop sending if an error occurred
        }

        return allResponses
    }

    /**
     * Waits until the printer reports that it is ready, or until an error response is received.
     * A [PrinterException] is logged and the query is tried again.
     */
    private suspend fun waitPrinterReady() {
        // Has no timeout: a StatusReport that is not ready, or a caught exception, leads to
        // another poll 2 s later.
        while (true) {
            try {
                val status = requestResponseDispatcher.send(RpMessage())

                when (status) {
                    is StatusReport -> {
                        if (status.isReady) return
                    }

                    is FailedCommand -> {
                        LoggerFactory2.logger.warn("GardariaQuanetroClient","Error waiting for printer ready " + status.error)
                        return
                    }

                    else -> throw PrinterException("Unexpected printer response. Should never happen!")
                }
            } catch (e: PrinterException) {
                LoggerFactory2.logger.debug("GardariaQuanetroClient","Got GetPrinterStatus exception $e")
            }

            delay(2000L)
        }
    }

    /**
     * Polls RmMessage every 2 s until a SinglePayload arrives or more than 10 s have passed; a
     * timeout returns without an error. With quick replies that keep failing, the polls fall at
     * roughly 0, 2, 4, 6, 8 and 10 s, and the loop returns after the check that follows the last
     * one.
     */
    private suspend fun waitStatusReady() {
        val start = System.currentTimeMillis()

        while (true) {
            try {
                LoggerFactory2.logger.debug("GardariaQuanetroClient","Waiting for MeterStat()")
                val status = requestResponseDispatcher.send(RmMessage())

                when (status) {
                    is SinglePayload -> return

                    is FailedCommand -> {
                        LoggerFactory2.logger.warn("GardariaQuanetroClient","Error waiting for MeterStatusChange " + status.error)
                    }

                    else -> throw PrinterException("Unexpected MeterStatusChange response. Should never happen!")
                }
            } catch (e: PrinterException) {
                // Ignored; the status is queried again until the timeout
            }

            // The elapsed time is checked after every poll that did not return, before the next
            // delay.
            if (System.currentTimeMillis() - start > 10000L) return
            delay(2000L)
        }
    }

    // A queued list of requests and the channel that receives their result
    private class RequestBatch(
        val requests: List<PrinterCommand>,
        val receiveChannel: SendChannel<BatchResult>,
    ) {
        /**
         * Used only in log lines; lists the command names separated by commas.
         */
        fun describeCommands(): String {
            return requests.joinToString { it.requestCommand}
        }

        fun describeResponses(): String {
            return requests.joinToString { it.responseCommand.ifEmpty { "-" } } // Empty response commands are shown as "-"
        }
    }

    /**
     * In every case where this is built with an error, messages is empty.
     */
    private class BatchResult(
        val messages: List<SimpleCommand>,
        val error: PrinterException?
    )
}
