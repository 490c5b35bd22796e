package app.cardreader.state

import apdu.PlainContainer
import apdu.readPaymentMethod
import app.cardpayment.CardEntryMode
import app.cardpayment.PaymentContext
import app.http.NetworkClientFactory
import app.http2.ApiConfig
import app.http2.PaymentAction
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.AmountWriter
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Translations
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.Calendar
import payment.state.ReaderStateMachine.ReaderState as Machine

/**
 * The EMV flow of the Datecs V1, V2 and TouchV1 readers: it reads the reader's descriptors, starts the
 * transaction on the reader with the configuration's INIT_TRANSACTION command, and hands the card's
 * first and last answers on for the backend (TransactionPrepared, TransactionCompleted).
 */
internal class DatecsReaderRegistry(
    private val networkClientFactory: NetworkClientFactory,
    private val clock: () -> Calendar,
    private val translations: Translations,
    private val dispatcher: Dispatcher,
    private val userConfig: Observable<UserConfig>,
) : PaymentFlow {

    private val sessions = mutableMapOf<String, Session>()

    override fun onReaderConnected(reader: String, model: ReaderModel, listener: ReaderStateListener) {
        if (model != ReaderModel.DatecsV1 && model != ReaderModel.DatecsV2 && model != ReaderModel.DatecsTouchV1) return
        val session = synchronized(this) {
            if (sessions.containsKey(reader)) throw AssertionError("Reader with tag '$reader' already registered")
            Session(listener).also { sessions[reader] = it }
        }
        listener.state.addObserverWithContext(session, dispatcher)
        userConfig.addObserverWithContext(session.user, dispatcher)
    }

    override fun onReaderDisconnected(reader: String) {
        synchronized(this) { sessions.remove(reader) }?.let {
            it.reader.state.removeObserver(it)
            userConfig.removeObserver(it.user)
        }
    }

    private inner class Session(val reader: ReaderStateListener) : Observer<ReaderState> {
        private var signedIn: UserConfig? = null
        val user = Observer<UserConfig> { signedIn = it }

        /** What the backend is told with the card's answers: the init command's conversation and the descriptors read. */
        private var conversation = ""
        private var descriptors: List<ByteArray> = emptyList()

        override fun onEvent(state: ReaderState) {
            when (state) {
                is Machine.HasFinalAmount -> {
                    val block = state.result.entries[FETCH_DESCRIPTORS]
                    reader.onEvent(if (block == null || block.parts.isEmpty()) ReaderUpdate.Chunks(emptyList()) else ReaderUpdate.Items(block.parts))
                }
                is Machine.FetchDescriptorsBatchResult -> reader.onEvent(
                    if (state.payloads.size < state.descriptors.size) ReaderUpdate.Single(state.descriptors[state.payloads.size].builder())
                    else ReaderUpdate.Chunks(state.payloads.also { descriptors = it }))
                is Machine.HasDescriptors -> start(state)
                is Machine.TransactionInitializationFailed ->
                    reader.onEvent(PaymentFlow.PaymentFlowEvent.TransactionCancelled(PaymentError.InitializationFailedError(translations)))
                is Machine.TransactionConfirmedByReader -> reader.onEvent(PaymentFlow.PaymentFlowEvent.TransactionPrepared(
                    state.transaction.id, context(readPaymentMethod(PlainContainer(state.responses.first()), CardEntryMode.Chip)), state.responses))
                is Machine.TransactionCanceledByReader -> reader.onEvent(PaymentFlow.PaymentFlowEvent.TransactionCompleted(
                    state.transaction.id, context(state.cardEntryMode), state.responses))
            }
        }

        /** The init command carries the amount, the currency and the reader's local date and time (BCD). */
        private fun start(state: Machine.HasDescriptors) {
            val command = state.result.entries[INIT_TRANSACTION]?.takeIf { it.parts.isNotEmpty() }
            val failure = if (signedIn == null) PaymentError.AuthRequiredError(translations) else PaymentError.NoInitTransactionCommandError(translations)
            if (signedIn == null || command == null) return reader.onEvent(PaymentFlow.PaymentFlowEvent.TransactionCancelled(failure)).let {}
            val now = clock()
            val date = (now.get(Calendar.YEAR) % 100) * 10000L + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH)
            val time = now.get(Calendar.HOUR_OF_DAY) * 10000L + now.get(Calendar.MINUTE) * 100 + now.get(Calendar.SECOND)
            conversation = command.context.orEmpty()
            reader.onEvent(PaymentFlow.PaymentFlowEvent.ReaderResultEvent(command.parts[0].builder()
                .add("AMOUNT", AmountWriter.FACTORY.create(state.transaction.amount))
                .addInt("CURRENCY", state.transaction.currency.numericCode)
                .add("DATE", AmountWriter.FACTORY.create(date))
                .add("TIME", AmountWriter.FACTORY.create(time)), conversation))
        }

        private fun context(entryMode: CardEntryMode) = PaymentContext.create(conversation, descriptors, entryMode,
            NetworkClientFactory.Defaults.createNetworkClientWithDefaults(networkClientFactory, ApiConfig.CardPayment, PaymentAction.Payment, null, null, 0, 0, 0, null, 252, null))
    }

    private companion object {
        const val FETCH_DESCRIPTORS = "FETCH_DESCRIPTORS"
        const val INIT_TRANSACTION = "INIT_TRANSACTION"
    }
}
