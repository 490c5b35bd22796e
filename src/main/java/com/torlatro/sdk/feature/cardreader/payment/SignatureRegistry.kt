/*
 * Handles signature steps for each connected reader and reports their results back to that reader
 * as events. A pending signature arms a three-minute timeout. A skipped signature reports a
 * cancellation. A captured signature is either left alone, rejected as a network error, or built
 * into a card payment form and posted to the backend. Verifiers are kept per reader tag with
 * locked connect and disconnect handling. BackendCallback turns the upload result into an error
 * outcome or a ReaderUpdated action. Timeout and capture share pendingTimeouts, keyed by tag and
 * transaction id, so whichever removes the key first decides whether the timeout reports.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.http2.ApiClient
import app.http2.HttpResponseParser
import app.cardpayment.CardRecordGroups
import app.cardpayment.PaymentContext
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderSignatureProvider
import app.cardpayment.TransactionOutcome
import app.cardpayment.TransactionRequest
import app.sdk.info.AppInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import emv.CardPaymentBuilder
import emv.applyPaymentUuid
import emv.PaymentUtils.readCardPaymentUuid
import app.sdk.info.BluetoothConfig
import app.http.NetworkClientFactory
import app.logging.Logger2
import app.http.Result2 as NetworkState
import com.torlatro.sdk.core.os.LocationInfo
import app.observable.Observer
import card.reader.CardReaderInfo
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations as SignatureTranslationsSource
import app.thread.Dispatcher
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class SignatureRegistry(
    private val httpClient: NetworkClientFactory,
    private val appInfo: AppInfo,
    private val bluetoothConfig: BluetoothConfig,
    private val locationInfo: LocationInfo,
    private val signatureSource: SignatureTranslationsSource,
    private val dispatcher: Dispatcher,
) : ReaderCallback {

    /**
     * Maps each reader tag to its verifier. Every access happens inside synchronized on the
     * registry.
     */
    private val verifiers = LinkedHashMap<String, SignatureVerifier>()

    override fun onReaderConnected(tag: String, model: ReaderModel, stateListener: ReaderStateListener) {
        val verifier = synchronized(this@SignatureRegistry) {
            if (verifiers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            SignatureVerifier(
                tag,
                stateListener,
                httpClient,
                bluetoothConfig,
                locationInfo,
                appInfo,
                signatureSource,
                dispatcher,
            ).also {
                verifiers[tag] = it
            }
        }
        // Subscribes after the lock is released. A duplicate tag has already thrown an
        // AssertionError.
        verifier.attach()
    }

    override fun onReaderDisconnected(tag: String) {
        val verifier = synchronized(this@SignatureRegistry) {
            verifiers.remove(tag)
        }
        // Detaching also disarms that verifier's pending timeouts. Unknown tags are ignored.
        verifier?.detach()
    }

    private class SignatureVerifier(
        private val readerTag: String,
        private val reader: ReaderStateListener,
        private val readerStatus: NetworkClientFactory,
        private val bluetoothConfig: BluetoothConfig,
        private val locationInfo: LocationInfo,
        private val appInfo: AppInfo,
        private val signatureSource: SignatureTranslationsSource,
        private val state: Dispatcher,
        private val responseParser: HttpResponseParser = HttpResponseParser.INSTANCE.create(),
    ) {

        /**
         * Obtained through ReaderSignatureProvider with this reader's tag.
         */
        private val logger = ReaderSignatureProvider.lookup(Logger2).get(readerTag)

        /**
         * Keys of signature timeouts that are still armed. A timeout whose key is gone reports nothing.
         */
        private val pendingTimeouts: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Only the three signature states are handled. Any other reader state is ignored.
         */
        private val stateListener = Observer<ReaderState> { state: ReaderState ->
            when (state) {
                is SignaturePaymentState.Pending -> scheduleTimeout(state)
                is SignaturePaymentState.Captured -> handleSignature(state)
                is SignaturePaymentState.Skipped -> notifyCreated(state)
            }
        }

        /**
         * A skipped signature is reported to the reader as a SignatureCanceledError outcome for
         * that transaction.
         */
        private fun notifyCreated(created: SignaturePaymentState.Skipped) {
            reader.onEvent(
                TransactionOutcome(
                    created.transaction.id,
                    PaymentError.SignatureCanceledError(signatureSource),
                ),
            )
        }

        private fun handleSignature(received: SignaturePaymentState.Captured) {
            // Removing the key first disarms the timeout even when nothing is submitted
            // afterwards.
            pendingTimeouts.remove("signature_timeout_${readerTag}${received.transaction.id}")
            if (!received.isSignatureRequired) {
                // Nothing to submit when the signature was skipped
            } else if (readerStatus.currentState() is NetworkState.Done) {
                reader.onEvent(TransactionOutcome(received.transaction.id, PaymentError.NetworkError(signatureSource)))
            } else {
                // Requires transactionConfig to be set whenever a signature is required. A null
                // value throws a NullPointerException here.
                submitSignature(
                    received.card,
                    received.signature,
                    received.transaction,
                    received.transactionConfig!!,
                    received.request,
                )
            }
        }

        private fun scheduleTimeout(awaiting: SignaturePaymentState.Pending) {
            // The key combines the tag and the transaction id, for example tag "A" and id u give
            // "signature_timeout_A" followed by u, so different readers never share a key.
            val key = "signature_timeout_${readerTag}${awaiting.transaction.id}"
            // After 3 minutes this reports SignatureTimeoutError for the awaited transaction,
            // unless the signature was captured or the verifier was detached in the meantime.
            pendingTimeouts.add(key)
            // remove returns true only while the key is still armed, so each arming reports at
            // most once. A capture or a detach that runs first leaves this callback doing nothing.
            state.schedule(key, 3L, TimeUnit.MINUTES) {
                if (pendingTimeouts.remove(key)) {
                    reader.onEvent(
                        TransactionOutcome(
                            awaiting.transaction.id,
                            PaymentError.SignatureTimeoutError(signatureSource),
                        ),
                    )
                }
            }
        }

        private fun submitSignature(
            cardReaderInfo: CardReaderInfo,
            groups: CardRecordGroups,
            transaction: PaymentTransaction,
            context: PaymentContext,
            request: TransactionRequest,
        ) {
            // Builds the card payment form from app, connection and location info, tagged with the
            // transaction's reference, id and signature records.
            val payload = CardPaymentBuilder.FACTORY.create(appInfo, bluetoothConfig.connectionInfo(), locationInfo.location)
                .withReference(transaction.reference)
                .withLocalUuid(transaction.id)
                .withSignature(groups)
                .withReaderIdentifier(cardReaderInfo.model.getTag(cardReaderInfo.capabilities))
                .withEmvProtocolState("READY_TO_ISSUE_COMMAND")
                .build()
            logger.debug("App -> Backend $payload")
            val onSignatureReceived = BackendCallback(transaction.id, logger, reader, responseParser, signatureSource, request)
            // Posts to the model-specific endpoint through the payment context's source. The
            // response comes back through BackendCallback.
            context.source.sendForm(ReaderSignatureProvider.endpointFor(cardReaderInfo.model), payload, onSignatureReceived)
        }

        fun attach() {
            reader.state.addObserverWithContext(stateListener, state)
        }

        fun detach() {
            reader.state.removeObserver(stateListener)
            // The scheduled tasks are not cancelled on the dispatcher. Clearing the set only makes
            // them report nothing when they run.
            pendingTimeouts.clear()
        }

        /**
         * Turns the upload result for one transaction into an event on the reader: an error
         * outcome on failure, or ReaderUpdated carrying the request with the backend payment UUID
         * applied.
         */
        class BackendCallback(
            private val transactionId: UUID,
            private val logger: Logger2,
            private val reader: ReaderStateListener,
            private val responseParser: HttpResponseParser,
            private val signatureSource: SignatureTranslationsSource,
            private val signature: TransactionRequest,
        ) : ApiClient.UploadCallback {
            /**
             * A transport failure is reported as a network error.
             */
            override fun onFailure(e: IOException) {
                logger.error("Request failed", e)
                reader.onEvent(TransactionOutcome(transactionId, PaymentError.NetworkError(signatureSource)))
            }

            override fun onSuccess(result: ApiClient.UploadResult) {
                try {
                    if (!result.isSuccessful) {
                        logger.debug("App <- Backend http code: ${result.code}")
                        // HTTP 401 becomes AuthRequiredError. Any other unsuccessful HTTP code
                        // becomes BackendError with no detail.
                        if (result.code == 401) {
                            reader.onEvent(TransactionOutcome(transactionId, PaymentError.AuthRequiredError(signatureSource)))
                        } else {
                            reader.onEvent(TransactionOutcome(transactionId, PaymentError.BackendError(signatureSource, null)))
                        }
                        return
                    }

                    val body = result.body
                    logger.debug("App <- Backend $body")
                    // A missing or empty body is reported before any parsing is tried.
                    if (body == null || body.isEmpty()) {
                        reader.onEvent(TransactionOutcome(transactionId, PaymentError.EmptyResponseError(signatureSource)))
                        return
                    }

                    val response = responseParser.parse(body)
                    val status = response.status
                    // The parsed status is checked separately from the HTTP code. For example,
                    // HTTP 200 with a body status of 503 reports BackendError and invalidates the
                    // result.
                    if (status != 200) {
                        reader.onEvent(TransactionOutcome(transactionId, PaymentError.BackendError(signatureSource, null)))
                        if (status in 500..599) {
                            // invalidate if backend error
                            result.invalidate()
                        }
                        return
                    }
                    // A 200 status without a payload is reported as EmptyPayloadError.
                    if (!response.hasPayload()) {
                        reader.onEvent(TransactionOutcome(transactionId, PaymentError.EmptyPayloadError(signatureSource)))
                        return
                    }

                    // The UUID read from the response replaces the one in the original request.
                    val uuid = readCardPaymentUuid(response)
                    val updatedRequest = applyPaymentUuid(signature, uuid.uuid)

                    reader.onEvent(PaymentAction.ReaderUpdated(transactionId, updatedRequest))
                } catch (e: IOException) {
                    // An IOException raised while processing the response is reported as a network
                    // error, the same as a transport failure.
                    logger.error("Response processing failed", e)
                    reader.onEvent(TransactionOutcome(transactionId, PaymentError.NetworkError(signatureSource)))
                }
            }
        }
    }
}
