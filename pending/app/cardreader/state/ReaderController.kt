package app.cardreader.state

import app.thread.Dispatcher
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.v0_2
import java.util.UUID

internal interface ReaderController {

    sealed class ReaderState {
        object Initial : ReaderState() {
            override fun toString() = "Initial"
        }

        /**
         * toString reports only list sizes, so log output never includes transaction contents.
         */
        class LedLightsHidden(val transactions: List<Transaction>) : ReaderState() {
            override fun toString() = "LedLightsHidden(${transactions.size})"
        }

        /**
         * Carries the UUIDs alongside the transactions.
         */
        class LedLightsVisible(val transactions: List<Transaction>, val uuids: List<UUID>) :
            ReaderState() {
            override fun toString() = "LedLightsVisible(${transactions.size})"
        }
    }

    sealed class TransactionState {
        class TransactionChanged(val change: Transaction.c_2) : TransactionState() {
            override fun toString() = "TransactionChanged($change)"
        }

        /**
         * Only before is exposed to callers; after is used solely by toString.
         */
        class TransactionsChanged(val before: List<Transaction>, private val after: List<Transaction>) :
            TransactionState() {
            override fun toString() = "TransactionsChanged(${before.size}, ${after.size})"
        }
    }

    /**
     * The companion implements Function2, so ReaderController(onActiveChanged, dispatcher) reads
     * like a constructor call. It always returns a DatecsLedLightsManager.
     */
    companion object ControllerFactory : Function2<Function1<Boolean, Unit>, Dispatcher, ReaderController> {
        override fun invoke(
            onActiveChanged: (Boolean) -> Unit,
            dispatcher: Dispatcher
        ): ReaderController =
            DatecsLedLightsManager(onActiveChanged, dispatcher)
    }

    fun dispatch(transactionsManager: v0_2)
}
