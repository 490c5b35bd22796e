/*
 * Lazily holds a TransactionsManager logger and a dispatcher named transactions;
 * getTransactionsStore hands out the Lazy itself, so the dispatcher is created only when its value
 * is first read.
 */
package app.cardpayment

import app.logging.Logger2
import app.thread.Dispatcher

object TransactionsManagerProvider {

    private val managerLazy: Lazy<Logger2> = lazy {
        Logger2.create("TransactionsManager")
    }

    private val storeLazy: Lazy<Dispatcher> = lazy {
        Dispatcher.create("transactions")
    }

    fun getManager(scope: Logger2.Companion): Logger2 {
        return managerLazy.value
    }

    fun getTransactionsStore(): Lazy<Dispatcher> {
        return storeLazy
    }
}
