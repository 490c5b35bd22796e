/*
 * Turns transaction events into LED-light visibility for card readers. Observers on the
 * transactions manager and on each transaction pass actions to applyAction, which computes the
 * next state with reduce. mutate handles the side effects: it calls onActiveChanged only when
 * visibility flips, and it keeps the per-transaction observer on exactly the transactions in the
 * current list. The state goes from Initial to LedLightsHidden on the first list update, then to
 * LedLightsVisible when a DatecsTouchV1 reader presents a card. It goes back to hidden once no
 * tracked id remains.
 */
package app.cardreader.state

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import app.cardreader.state.DatecsLedLightsManager.State
import app.cardreader.state.DatecsLedLightsManager.TransactionState
import app.logging.Logger2 as Logger
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import java.util.UUID

/**
 * Manages LED lights on Datecs Touch V1 readers.
 */
internal class DatecsLedLightsManagerImpl(
    private val onActiveChanged: (Boolean) -> Unit,
    private val dispatcher: Dispatcher,
) : DatecsLedLightsManager {

    /**
     * mutate is handed to MutableValue.create with the old and new state, so the observer
     * bookkeeping and onActiveChanged stay out of reduce.
     */
    private val state = MutableValue.create<State>(State.Initial, ::mutate)

    /**
     * EmptyState becomes two empty lists. From LedLightsVisible this hides the lights, because no
     * tracked id survives the filter in reduceActive.
     */
    private val readerStateListener = Observer<TransactionsManagerApi.State> { stateType ->
        when (stateType) {
            is TransactionsManagerApi.State.EmptyState -> {
                applyAction(TransactionState.TransactionsChanged(emptyList(), emptyList()))
            }
            is TransactionsManagerApi.State.HasTransactionState -> {
                applyAction(TransactionState.TransactionsChanged(
                    stateType.activeTransactions,
                    stateType.finishedTransactions,
                ))
            }
        }
    }

    /**
     * The same instance is added to and removed from every transaction, so mutate can unsubscribe
     * it by identity.
     */
    private val transactionStateListener = Observer<Transaction.State> { transactionState ->
        applyAction(TransactionState.TransactionChanged(transactionState))
    }

    /**
     * Example: old Hidden([a,b]) and new Visible([b,c], ids) fires onActiveChanged(true), removes
     * the observer from a and adds it to c, while b keeps its single observer.
     */
    internal fun mutate(oldValue: State, newValue: State) {
        val wasVisible = oldValue is State.LedLightsVisible
        if (!wasVisible && newValue is State.LedLightsVisible) {
            onActiveChanged(true)
        }
        if (wasVisible && newValue !is State.LedLightsVisible) {
            onActiveChanged(false)
        }

        // Initial carries no list and counts as empty, so the first transition subscribes to every
        // active transaction.
        val oldTransactions: List<Transaction> = when (oldValue) {
            is State.Initial -> emptyList()
            is State.LedLightsHidden -> oldValue.transactions
            is State.LedLightsVisible -> oldValue.transactions
        }

        val newTransactions: List<Transaction> = when (newValue) {
            is State.Initial -> emptyList()
            is State.LedLightsHidden -> newValue.transactions
            is State.LedLightsVisible -> newValue.transactions
        }

        // Stop observing transactions that are no longer present
        val completed = oldTransactions.filter { it !in newTransactions }
        for (transaction in completed) {
            transaction.state.removeObserver(transactionStateListener)
        }

        // Observe transactions that were not present before
        val started = newTransactions.filter { it !in oldTransactions }
        for (transaction in started) {
            transaction.state.addObserverWithContext(transactionStateListener, dispatcher)
        }
    }

    /**
     * Until this runs, nothing reaches applyAction and the state stays Initial.
     */
    override fun attach(transactionManager: TransactionsManagerApi) {
        transactionManager.state.addObserverWithContext(readerStateListener, dispatcher)
    }

    /**
     * The log sits inside the update lambda, so it shows the old state that reduce actually
     * received.
     */
    private fun applyAction(action: TransactionState) {
        state.update { oldState ->
            val newState = reduce(oldState, action)
            Logger.create("DatecsLedLightsManager").log("State: $oldState -> $newState: Action: $action")
            newState
        }
    }

    internal fun reduce(oldType: State, action: TransactionState): State =
        when (oldType) {
            is State.Initial -> reduceIdle(oldType, action)
            is State.LedLightsHidden -> reduceReady(oldType, action)
            is State.LedLightsVisible -> reduceActive(oldType, action)
        }

    /**
     * Initial has no observed transactions, so a TransactionChanged here throws AssertionError.
     * The first list update leads to LedLightsHidden even when the list is empty.
     */
    private fun reduceIdle(state: State.Initial, action: TransactionState): State.LedLightsHidden =
        when (action) {
            is TransactionState.TransactionChanged ->
                throw AssertionError("Unexpected in state $state")
            is TransactionState.TransactionsChanged ->
                State.LedLightsHidden(action.activeTransactions)
        }

    /**
     * A new list keeps the lights hidden. A PresentCardState from a DatecsTouchV1 reader turns
     * them on with only that transaction's id; any other change returns the same state.
     */
    private fun reduceReady(state: State.LedLightsHidden, action: TransactionState): State =
        when (action) {
            is TransactionState.TransactionsChanged ->
                State.LedLightsHidden(action.activeTransactions)
            is TransactionState.TransactionChanged -> {
                val changedState = action.change
                if (changedState is Transaction.State.PresentCardState &&
                    changedState.reader.model == ReaderModel.DatecsTouchV1) {

                    State.LedLightsVisible(
                        state.transactions,
                        listOf(changedState.transaction.id),
                    )
                } else {
                    state
                }
            }
        }

    private fun reduceActive(state: State.LedLightsVisible, action: TransactionState): State =
        when (action) {
            is TransactionState.TransactionsChanged -> {
                // Example: uuids [A,B] with an active list holding only B gives [B] and the lights
                // stay visible. With an active list holding neither, the result is [] and the
                // lights turn off.
                val activeUuids = state.uuids.filter { uuid ->
                    action.activeTransactions.any { it.id == uuid }
                }

                if (activeUuids.isEmpty()) {
                    State.LedLightsHidden(action.activeTransactions)
                } else {
                    State.LedLightsVisible(action.activeTransactions, activeUuids)
                }
            }
            is TransactionState.TransactionChanged -> {
                val changedState = action.change
                when (changedState) {
                    is Transaction.State.PresentCardState -> {
                        if (changedState.reader.model == ReaderModel.DatecsTouchV1) {
                            // A repeated prompt for the same id appends it again.
                            // removeTransaction's filter later drops every copy at once.
                            State.LedLightsVisible(state.transactions, state.uuids + changedState.transaction.id)
                        } else {
                            state
                        }
                    }
                    is Transaction.State.AuthorizingState -> {
                        // Authorizing, completed, failed and loading-readers changes each drop the
                        // transaction's id. Any other change keeps the state.
                        removeTransaction(
                            state.uuids,
                            changedState.transaction.id,
                            state.transactions,
                        )
                    }
                    is Transaction.State.CompletedState -> {
                        removeTransaction(
                            state.uuids,
                            changedState.transaction.id,
                            state.transactions,
                        )
                    }
                    is Transaction.State.FailedState -> {
                        removeTransaction(
                            state.uuids,
                            changedState.transaction.id,
                            state.transactions,
                        )
                    }
                    is Transaction.State.LoadingReadersState -> {
                        removeTransaction(
                            state.uuids,
                            changedState.transaction.id,
                            state.transactions,
                        )
                    }
                    else -> state
                }
            }
        }

    /**
     * Example: uuids [A,B] with id A gives Visible(transactions,[B]), and uuids [A] with id A
     * gives Hidden(transactions). The transaction list is kept; only TransactionsChanged replaces
     * it.
     */
    private fun removeTransaction(
        uuids: List<UUID>,
        id: UUID,
        transactions: List<Transaction>,
    ): State {
        val newUuids = uuids.filter { it != id }
        return if (newUuids.isEmpty()) {
            State.LedLightsHidden(transactions)
        } else {
            State.LedLightsVisible(transactions, newUuids)
        }
    }
}
