/*
 * Implements the card reader on top of a RefundsManager and also acts as the session listener.
 * onStart resets the accessibility config and onStop reapplies the touch areas. startTransaction
 * registers a StartReaderAction on the session state and hands the transactions object to the UI
 * locker, the payment flow and the LED manager. Each createReader call builds a fresh
 * CardPaymentStateMachine, and all of them share one transport.
 */
package app.cardpayment.statemachine

import app.cardpayment2.GestureHandler
import app.cardpayment2.PaymentFlow
import app.cardreader.session.ReaderController
import app.cardreader.state.DatecsLedLightsManager
import app.cardreader.state.ReaderSessionListener
import app.cardreader.state.SystemUiLocker
import app.session.SessionFactory
import app.thread.Dispatcher
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi

internal class CardReaderImpl(
    override val state: CardReaderState,
    override val touchSettings: PaymentFlow,
    override val gestureHandler: GestureHandler,
    private val config: RefundsManager,
    private val paymentInfo: SessionFactory,
    private val context: Dispatcher,
) : CardReaderFactory, ReaderSessionListener {
    /**
     * This instance is passed to the locker factory as the session listener, so the locker can
     * drive onStart and onStop.
     */
    private val systemUiLocker: SystemUiLocker = SystemUiLocker.factory(this@CardReaderImpl, context)
    /**
     * The LED manager toggles accessibility through config::setEnabled.
     */
    private val readerController: DatecsLedLightsManager = DatecsLedLightsManager(config::setEnabled, context)

    /**
     * Created on the first createReader call and then reused by every state machine built
     * afterward.
     */
    private val coordinator: SocketController by lazy { ReaderTouchV1TransportImpl(context, config) }

    override fun createReader(): ReaderStateListener = CardPaymentStateMachine(
        state.name, config::availableAccessibilityModes,
        config::availableConfigurationsForAccessibilityMode, context, coordinator
    )


    override fun startTransaction(
        session: ReaderController,
        transactions: TransactionsManagerApi,
    ) {

        // Passes ::createReader so that the action builds a new state machine when it needs one;
        // the observer runs on the given dispatcher.
        session.state.addObserverWithContext(StartReaderAction(state, session, ::createReader), context)
        systemUiLocker.onTransactionsState(transactions)
        touchSettings.onEvent(transactions)
        readerController.attach(transactions)
    }

    override fun onStart() {
        config.reset()
    }

    override fun onStop() {
        config.applyTouchAreas()
    }
}
