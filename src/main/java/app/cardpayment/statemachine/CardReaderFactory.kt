/*
 * Declares the card reader contract and the factory that picks an implementation from the device's
 * CardReaderState. When the state is available, createCardReader builds one
 * AccessibilityController and shares it with the item provider, gesture handler, payment flow and
 * CardReaderImpl. Otherwise it returns an UnsupportedCardReader that holds only the state.
 */
package app.cardpayment.statemachine

import android.content.Context
import analytics.dispatch.EventTracker2
import app.cardpayment2.AccessibilityItemsProvider
import app.cardpayment2.GestureHandler
import app.cardpayment2.PaymentFlow
import app.cardreader.session.ReaderController
import app.sdk.info.BluetoothConfig
import app.session.SessionFactory
import app.thread.Dispatcher
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import v1.AccessibilityService

internal interface CardReaderFactory {

    val state: CardReaderState

    fun startTransaction(session: ReaderController, transactions: TransactionsManagerApi)

    val touchSettings: PaymentFlow

    fun createReader(): ReaderStateListener
    val gestureHandler: GestureHandler

    companion object {
        fun createCardReader(
            context: Context,
            tracker: EventTracker2,
            dispatcher: Dispatcher,
        ): CardReaderFactory {
            val state = CardReaderState.create(context)
            return if (state.isAvailable) {
                val service = AccessibilityService.get(context)
                // This single instance is the one every collaborator below receives, so they all
                // share one lazily resolved API.
                val accessibility: RefundsManager = AccessibilityController(
                    service, context, RectReader.createRectReader(context), BluetoothConfig.clock()
                )
                // Method references are passed rather than lists, so modes and configurations are
                // queried each time they are needed instead of being captured once here.
                val modesProvider = AccessibilityItemsProvider(context, accessibility::availableAccessibilityModes)
                val gestures = GestureHandler.create(
                    modesProvider, accessibility::availableConfigurationsForAccessibilityMode
                )
                CardReaderImpl(
                    state,
                    PaymentFlow.create(context, accessibility, dispatcher),
                    gestures,
                    accessibility,
                    SessionFactory.FACTORY.createSession(state.tag, tracker),
                    dispatcher,
                )
            } else {
                UnsupportedCardReader(state)
            }
        }
    }
}
