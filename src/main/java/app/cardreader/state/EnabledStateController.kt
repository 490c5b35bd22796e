package app.cardreader.state

import app.thread.Dispatcher
import app.observable.Observer
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi

/**
 * Enables the phone's reader while a transaction is active and disables it otherwise.
 */
interface EnabledStateController {

    fun dispatch(transactions: TransactionsManagerApi)

    companion object {
        fun factory(setEnabled: (Boolean) -> Unit, dispatcher: Dispatcher): EnabledStateController =
            object : EnabledStateController {
                override fun dispatch(transactions: TransactionsManagerApi) {
                    transactions.state.addObserverWithContext(Observer { state ->
                        setEnabled(state.hasActiveTransactions())
                    }, dispatcher)
                }
            }
    }
}
