/*
 * Defines the payment-flow contract as a ReaderCallback, with a factory that builds a
 * DatecsReaderRegistry and the events the flow emits as ReaderEvent subtypes.
 */
package app.cardreader.state

import app.cardpayment.PaymentContext
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import app.http.NetworkClientFactory
import app.observable.Observable
import card.reader.ReaderCallback
import card.reader.ReaderEvent
import card.reader.TlvMessage
import card.reader.Translations
import app.thread.Dispatcher
import java.util.Calendar
import java.util.UUID

interface PaymentFlow : ReaderCallback {

    /** Creates the PaymentFlow implementation. */
    companion object PaymentFlowFactory {
        /**
         * clock is passed as a function, so the registry can read a fresh Calendar each time it
         * needs the time.
         */
        fun create(
            networkClientFactory: NetworkClientFactory,
            clock: () -> Calendar,
            translations: Translations,
            dispatcher: Dispatcher,
            userConfig: Observable<UserConfig>,
        ): PaymentFlow = DatecsReaderRegistry(networkClientFactory, clock, translations, dispatcher, userConfig)
    }

    /**
     * Sealed, so a when over these four event types can be exhaustive.
     */
    sealed class PaymentFlowEvent : ReaderEvent {
        class ReaderResultEvent(val result: TlvMessage.TlvBuilder, val tag: String) : PaymentFlowEvent()

        /**
         * Prepared and completed events carry the same fields: the transaction id, its
         * PaymentContext and raw byte payloads.
         */
        class TransactionPrepared(val transactionId: UUID, val config: PaymentContext, val payloads: List<ByteArray>) : PaymentFlowEvent()

        class TransactionCompleted(val transactionId: UUID, val config: PaymentContext, val payloads: List<ByteArray>) : PaymentFlowEvent()

        class TransactionCancelled(val transaction: PaymentError) : PaymentFlowEvent()
    }
}
