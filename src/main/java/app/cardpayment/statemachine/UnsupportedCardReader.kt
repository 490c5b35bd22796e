package app.cardpayment.statemachine

import app.cardpayment2.GestureHandler
import app.cardpayment2.ItemsProvider
import app.cardpayment2.PaymentFlow
import app.cardpayment2.SpeechOutput
import app.cardreader.session.ReaderController
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi

/**
 * The phone cannot be a reader (no NFC): no reader is started, none can be created, and no
 * accessibility mode is offered.
 */
internal class UnsupportedCardReader(override val state: CardReaderState) : CardReaderFactory {

    override val gestureHandler: GestureHandler = GestureHandler.create(
        object : ItemsProvider {
            override fun getItems() = emptyList<card.reader.AccessibilityMode>()
        },
        { emptyList() },
    )

    /** Nothing to speak or show: the phone has no touch terminal's accessibility service. */
    override val touchSettings: PaymentFlow = object : PaymentFlow {
        override val speechOutput: SpeechOutput = object : SpeechOutput {
            override fun speak(id: Long, text: CharSequence) = Unit
            override fun updateMode(mode: card.reader.AccessibilityMode?, contrast: card.reader.ContrastOption?) = Unit
            override fun formatNumber(number: Long): String = number.toString()
        }

        override fun onEvent(manager: TransactionsManagerApi) = Unit

        override val accessibilityMode: app.cardpayment.AccessibilityMode = app.cardpayment.AccessibilityMode.Disabled
    }

    override fun startTransaction(session: ReaderController, transactions: TransactionsManagerApi) = Unit

    override fun createReader(): ReaderStateListener =
        throw UnsupportedOperationException("This phone cannot be a card reader")
}
