package app.cardreader.state

import app.thread.Dispatcher
import app.observable.Observer
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi

/**
 * Watches the transactions on the dispatcher and tells the listener when the first one becomes
 * active (the phone's reader session starts) and when none is active any more (it stops).
 */
interface SystemUiLocker {

    fun onTransactionsState(transactions: TransactionsManagerApi)

    companion object {
        fun factory(listener: ReaderSessionListener, dispatcher: Dispatcher): SystemUiLocker = object : SystemUiLocker {
            private var active = false

            override fun onTransactionsState(transactions: TransactionsManagerApi) {
                transactions.state.addObserverWithContext(Observer { state ->
                    val now = state.hasActiveTransactions()
                    if (now != active) {
                        active = now
                        if (now) listener.onStart() else listener.onStop()
                    }
                }, dispatcher)
            }
        }
    }
}

internal fun TransactionsManagerApi.State.hasActiveTransactions(): Boolean =
    this is TransactionsManagerApi.State.HasTransactionState && activeTransactions.isNotEmpty()
