/*
 * Declares the contract for an LED-lights manager that is created through its companion factory
 * and then given a transactions manager through attach. It defines two sealed hierarchies: display
 * states that hold transaction lists, and transaction updates that carry either one state change
 * or a new active list.
 */
package app.cardreader.state

import app.thread.Dispatcher
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import java.util.UUID

internal interface DatecsLedLightsManager {

    /**
     * Initial holds no data. The hidden state holds transactions, and the visible state holds
     * transactions plus UUIDs. Each toString prints only the transaction count, so logs show no
     * transaction contents.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        class LedLightsHidden(val transactions: List<Transaction>) : State() {
            override fun toString() = "LedLightsHidden(${transactions.size})"
        }

        class LedLightsVisible(val transactions: List<Transaction>, val uuids: List<UUID>) :
            State() {
            override fun toString() = "LedLightsVisible(${transactions.size})"
        }
    }

    /**
     * TransactionChanged wraps one Transaction.State change, and TransactionsChanged carries the
     * current active list.
     */
    sealed class TransactionState {
        class TransactionChanged(val change: Transaction.State) : TransactionState() {
            override fun toString() = "TransactionChanged($change)"
        }

        /**
         * Only activeTransactions is exposed to callers; after is used solely by toString.
         */
        class TransactionsChanged(val activeTransactions: List<Transaction>, private val after: List<Transaction>) :
            TransactionState() {
            override fun toString() = "TransactionsChanged(${activeTransactions.size}, ${after.size})"
        }
    }

    /**
     * The companion implements Function2, so DatecsLedLightsManager(onActiveChanged, dispatcher) reads
     * like a constructor call. It always returns a DatecsLedLightsManager.
     */
    companion object ControllerFactory : Function2<Function1<Boolean, Unit>, Dispatcher, DatecsLedLightsManager> {
        /**
         * Passes both arguments straight to DatecsLedLightsManagerImpl. The callback takes a
         * Boolean and returns nothing.
         */
        override fun invoke(
            onActiveChanged: (Boolean) -> Unit,
            dispatcher: Dispatcher
        ): DatecsLedLightsManager =
            DatecsLedLightsManagerImpl(onActiveChanged, dispatcher)
    }

    fun attach(transactionManager: TransactionsManagerApi)
}
