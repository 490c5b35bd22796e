/*
 * Reports finished and aborted payments of readers whose model is DatecsV1, DatecsV2 or
 * DatecsTouchV1 to the backend. onReaderConnected creates one ReaderSession per tag and starts it
 * observing the reader state; onReaderDisconnected removes the session and stops it. A session
 * sends a datecs/finalize request for PaymentState.Finished and a datecs/abort request for
 * PaymentState.Aborted, using the ApiClient from the transaction config. Failed requests are
 * retried up to three times after a delay. Each abort attempt also pushes the RP-SESS cookie value
 * and its outcome to eventSink.
 */
package app.cardreader.state

import android.os.Handler
import android.os.Looper
import app.http2.ApiClient
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityFlow
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import emv.ReferenceBuilder
import emv.ReversalBuilder
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.logging.Logger2 as Logger
import app.observable.Observer
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import app.thread.Dispatcher
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reports finalized and aborted transactions of Datecs readers to the backend.
 */
class DatecsReaderBackend(
    private val requestFactory: AppInfo,
    private val requestSigner: BluetoothConfig,
    private val scheduler: LocationInfo,
    private val lifecycle: Dispatcher,
    private val eventSink: GratuityFlow,
) : ReaderCallback {

    /**
     * Keyed by reader tag and only touched inside synchronized(this).
     */
    private val sessions = mutableMapOf<String, ReaderSession>()

    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        when (model) {
            ReaderModel.DatecsV2,
            ReaderModel.DatecsV1,
            ReaderModel.DatecsTouchV1 -> {
                // The lock covers only the duplicate check and the insert; start runs after it is
                // released. A tag that is already registered throws AssertionError, so a reader
                // must disconnect before it connects again under the same tag.
                val session = synchronized(this) {
                    if (tag in sessions) {
                        throw AssertionError("Reader with tag '$tag' already registered")
                    }

                    val session = ReaderSession(
                        tag = tag,
                        reader = listener,
                        httpClient = requestFactory,
                        requestSigner = requestSigner,
                        scheduler = scheduler,
                        eventSink = eventSink,
                    )
                    sessions[tag] = session
                    session
                }
                session.start(lifecycle)
            }
            else -> {
                // Not a Datecs reader
            }
        }
    }

    /**
     * remove returns null for an unknown tag, so an unmatched or repeated disconnect does nothing.
     * stop runs outside the lock.
     */
    override fun onReaderDisconnected(tag: String) {
        synchronized(this) {
            sessions.remove(tag)
        }?.stop()
    }

    /** Session for a single reader connection. */
    class ReaderSession(
        /** Reader tag identifier. */
        tag: String,
        /** Reader whose state is observed. */
        private val reader: ReaderStateListener,
        private val httpClient: AppInfo,
        private val requestSigner: BluetoothConfig,
        private val scheduler: LocationInfo,
        private val eventSink: GratuityFlow,
    ) {
        private val logger = Logger.transactionFinishedReporter.get(tag)
        /**
         * Set back to 0 before each new report; only the four-argument sendRequest receives a
         * counter.
         */
        private val retryCount = AtomicInteger(0)

        /**
         * Only Finished and Aborted start a request; every other ReaderState is ignored.
         */
        private val eventListener = Observer<ReaderState> { state ->
            when (state) {
                is PaymentState.Finished -> sendFinalizeRequest(state)
                is PaymentState.Aborted -> sendAbortRequest(state)
            }
        }

        /**
         * Retries are posted to the main looper, so every retried sendForm call starts on the main
         * thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        fun start(dispatcher: Dispatcher) {
            reader.state.addObserverWithContext(eventListener, dispatcher)
        }

        /**
         * Only stops new reports. Requests in flight and retries already posted to mainHandler
         * still run.
         */
        fun stop() {
            reader.state.removeObserver(eventListener)
        }

        /**
         * Sends a request to the backend server with retry logic.
         */
        private fun sendRequest(
            requester: ApiClient,
            endpoint: String,
            payload: String,
        ) {
            sendRequest(requester, endpoint, payload, retryCount)
        }

        /**
         * retries belongs to one report and is checked before it is incremented. Failures at
         * counts 0, 1 and 2 retry after 2000 ms and the fourth failure stops, so there are at most
         * four attempts. A response whose isSuccessful is false arrives in onSuccess and is only
         * logged.
         */
        private fun sendRequest(
            requester: ApiClient,
            endpoint: String,
            payload: String,
            retries: AtomicInteger,
        ) {
            requester.sendForm(
                endpoint,
                payload,
                object : ApiClient.UploadCallback {
                    override fun onFailure(exception: IOException) {
                        // Runs on every failed attempt, so a retried abort can emit several Prompt
                        // events: false for each failure, then true on success.
                        emitAbortResult(requester, endpoint, false)
                        logger.error("Request failed", exception)
                        if (retries.get() < 3) {
                            retries.incrementAndGet()
                            mainHandler.postDelayed({
                                sendRequest(requester, endpoint, payload, retries)
                            }, 2000)
                        }
                    }

                    override fun onSuccess(result: ApiClient.UploadResult) {
                        emitAbortResult(requester, endpoint, true)
                        if (!result.isSuccessful) {
                            logger.log("App <- Backend http code: ${result.code}")
                        } else {
                            logger.log("App <- Backend ${result.body}")
                        }
                    }
                }
            )
        }

        /**
         * Finds the RP-SESS session cookie stored for the abort endpoint.
         */
        private fun findSessionCookie(requester: ApiClient, endpoint: String): String? {
            // Takes the value of the first cookie named RP-SESS stored for datecs/abort, or null
            // when there is none.
            return requester.getCookies("datecs/abort")
                .firstOrNull { it.name == "RP-SESS" }
                ?.value
        }

        /**
         * Emits abort result to event sink.
         */
        private fun emitAbortResult(requester: ApiClient, endpoint: String, success: Boolean) {
            // Finalize requests return here. Abort attempts without a stored cookie emit nothing.
            if (endpoint != "datecs/abort") return

            val sessionCookie = findSessionCookie(requester, endpoint)
            if (sessionCookie != null) {
                eventSink.onStateChanged(GratuityFlow.FlowState.Prompt(sessionCookie, success))
            }
        }

        /**
         * Builds and sends a finalize request.
         */
        private fun sendFinalizeRequest(state: PaymentState.Finished) {
            val paymentConfig = state.transactionConfig
            // The payload carries the reader tag, the transaction reference and the local id; the
            // abort payload also adds the reversal reason code.
            val builder = ReversalBuilder.FACTORY
                .create(httpClient, requestSigner.connectionInfo(), scheduler.location)
                .withReaderIdentifier(state.card.model.getTag(state.card.capabilities))
                .withReference(state.transaction.reference)
                .withLocalUuid(state.transaction.id)

            val payload = builder.build()
            logger.log("App -> Backend [datecs/finalize] $payload")
            resetAndSend(paymentConfig!!.source, "datecs/finalize", payload)
        }

        /**
         * Builds and sends an abort request.
         */
        private fun sendAbortRequest(state: PaymentState.Aborted) {
            val config = state.transactionConfig
            // Without a config there is no ApiClient to send through, so the abort is not
            // reported.
            if (config == null) return

            val builder = ReferenceBuilder.FACTORY
                .create(httpClient, requestSigner.connectionInfo(), scheduler.location)
                .withReversalReason(state.reason.code)
                .withReaderIdentifier(state.card.model.getTag(state.card.capabilities))
                .withReference(state.transaction.reference)
                .withLocalUuid(state.transaction.id)

            val payload = builder.build()
            logger.log("App -> Backend [datecs/abort] $payload")
            resetAndSend(config.source, "datecs/abort", payload)
        }

        /**
         * A fresh counter per report means retries of an earlier report never use up attempts of
         * this one.
         */
        private fun resetAndSend(client: ApiClient, endpoint: String, payload: String) {
            retryCount.set(0)
            sendRequest(client, endpoint, payload, AtomicInteger(0))
        }
    }
}
