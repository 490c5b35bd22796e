package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.CalendarUtilsKt.getUtcOffsetSeconds
import app.cardpayment.GratuityRequest
import app.cardpayment.TransactionFailed
import app.http.NetworkClientFactory
import app.http2.ApiClient.UploadCallback
import app.http2.ApiClient.UploadResult
import app.http2.HttpResponseParser
import app.observable.Observer
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import card.reader.ReaderState
import emv.PaymentRequestBuilder
import java.io.IOException
import java.util.Calendar
import payment.state.ReaderStateMachine.ReaderState.TransactionValidating as Validating

/**
 * One of the payment handlers TransactionsManagerApi.create starts for every connected reader, with the backend
 * request dependencies CardReaderSessions takes: it ends the EMV conversation CardReaderSessions leads. When the
 * backend's commands ran on the card without a result (ISSUE_READER_COMMAND), the card's last answer
 * (TransactionValidating) goes back to the backend, whose finished conversation (COMMUNICATION_FINISHED, the state
 * CardReaderSessions leaves to another manager) validates the payment (GratuityRequest) or fails it (TransactionFailed).
 */
class CardReaderManager2(
    private val networkClientFactory: NetworkClientFactory,
    private val appInfo: AppInfo,
    private val bluetoothConfig: BluetoothConfig,
    private val locationInfo: LocationInfo,
    private val userConfig: Observable<UserConfig>,
    private val translations: Translations,
    private val scope: Dispatcher,
    private val flow: GratuityFlow,
    private val calendar: () -> Calendar,
) : ReaderCallback {
    private val readers = mutableMapOf<String, Pair<ReaderStateListener, Observer<ReaderState>>>()

    override fun onReaderConnected(tag: String, model: ReaderModel, listener: ReaderStateListener) {
        val observer = Observer<ReaderState> { if (it is Validating) validate(listener, it) }
        synchronized(this) {
            if (readers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            readers[tag] = listener to observer
        }
        listener.state.addObserverWithContext(observer, scope)
    }

    override fun onReaderDisconnected(tag: String) {
        synchronized(this) { readers.remove(tag) }?.let { (listener, observer) -> listener.state.removeObserver(observer) }
    }

    private fun validate(reader: ReaderStateListener, state: Validating) {
        val context = state.transactionConfig ?: return
        val transaction = state.transaction
        val payload = PaymentRequestBuilder.BUILDER_FACTORY.create(appInfo, bluetoothConfig.connectionInfo(), locationInfo.location)
            .setAmount(transaction.amount).addTransactionReference(transaction.reference).setCurrency(transaction.currency)
            .setReaderIdentifier(state.card.model.getTag(state.card.capabilities)).setLocalUuid(transaction.id)
            .setConversationContext(context.mode).setResponsePayloads(state.responses).setDescriptorsResponse(context.payloads)
            .setProtocolState("RESPONSE_FROM_READER").setTransactionTimeGmtOffset(getUtcOffsetSeconds(calendar())).build()
        context.source.sendForm(PaymentUtils.getReaderPath(context.amount, state.card.model), payload, object : UploadCallback {
            override fun onFailure(ioe: IOException) {
                reader.onEvent(TransactionFailed(transaction.id, PaymentError.NetworkError(translations)))
            }

            override fun onSuccess(result: UploadResult) {
                val answer = try {
                    result.body?.takeIf { result.isSuccessful }?.let { HttpResponseParser.INSTANCE.create().parse(it) }?.takeIf { it.status == 200 && it.hasPayload() }
                } catch (ioe: IOException) {
                    null
                }
                val status = answer?.let { emv.PaymentUtils.readTransactionStatus(it) }
                reader.onEvent(if (status?.protocolState == "COMMUNICATION_FINISHED" && status.conversationResult == "TRANSACTION_APPROVED")
                    GratuityRequest(transaction.id, emv.PaymentUtils.readCardPaymentResult(answer))
                    else TransactionFailed(transaction.id, PaymentError.BackendError(translations, null)))
            }
        })
    }
}
