/*
 * Keeps the lists of active and recently finished payment transactions and moves each transaction
 * from one list to the other. dispatch runs reduce inside mutableState.update. The value's change
 * callback, mutate, then attaches stateListener to newly active transactions and detaches it from
 * those that have left. When an observed transaction reaches CompletedState or FailedState, the
 * listener dispatches TransactionFinished, which moves it from the active list into the trimmed
 * history.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.GratuityMode
import cardpayment.cardPayment
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi.State
import environment.CardPaymentEnvironment
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.ReaderCallback
import java.util.UUID
import kotlin.math.max
import tipping.TippingService

/**
 * A reducer over TransactionsManagerApi actions. With the default historyLimit of 1, only the most
 * recently finished transaction is kept.
 */
class TransactionsManagerImpl(
    override val handlers: List<ReaderCallback>,
    override val config: TippingService,
    private val stateScope: Dispatcher,
    private val transactionFactory: (UUID, TransactionReference) -> Transaction,
    private val environment: CardPaymentEnvironment,
    private val deviceIdProvider: () -> String,
    private val historyLimit: Int = 1,
) : TransactionsManagerApi {
    override val state: Observable<State>

    private val mutableState: MutableValue<State>

    init {
        // mutate is passed as the change callback, so each update that stores a new state also
        // adjusts the transaction observers.
        mutableState = MutableValue.create(State.EmptyState, this::mutate)

        state = mutableState
    }

    override fun dispatch(action: TransactionsManagerApi.Action2) {
        mutableState.update { state ->
            val new = reduce(state, action)
            Logger2.cardPayment.t("State $state -> $new. Action: $action")
            new
        }
    }

    // Keeps the last i - 1 entries of the list and appends the given transaction.
    private fun trimHistory(
        list: List<Transaction>,
        transaction: Transaction,
        i: Int,
    ): List<Transaction> = list
        .asSequence()
        .drop(max(0, list.size - i + 1))
        .plus(transaction)
        .toList()

    private fun createTransaction(
        l: Long,
        reference: TransactionReference,
        k0: GratuityMode,
        l1: Long,
    ): Transaction {
        val ref = resolveReference(reference)

        // Example: flags 5 sets bits 0 and 2, giving Connected status and forceQuickChip true,
        // while flags 0 with GratuityMode.None gives Searching.
        val status = if (l1 and 1L == 1L) {
            ReaderStatus.Connected
        } else if (k0 != GratuityMode.None) {
            ReaderStatus.Connected
        } else {
            ReaderStatus.Searching
        }

        val accessibilityMode = environment.accessibilityMode

        val forceQuickChip = l1 and 4L == 4L

        val digitalReceipt = (l1 and 0x100000000L) == 0x100000000L

        val sca = l1 and 8L == 8L

        // A fresh random UUID becomes the payment id, which is also passed to the transaction
        // factory as the transaction's id.
        val payment = PaymentTransaction.create(
            UUID.randomUUID(), l, ref, status,
            digitalReceipt, forceQuickChip, sca,
            accessibilityMode
        )

        return transactionFactory.invoke(payment.id, ref).apply {
            // The transaction is started before the reducer returns, so it begins before the state
            // holding it is stored and before mutate starts observing it.
            submit(Transaction.Action.Start(payment))
        }
    }

    private fun handleEmptyState(
        state: State.EmptyState,
        action: TransactionsManagerApi.Action2,
    ): State {
        when (action) {
            is TransactionsManagerApi.Action2.ScheduleTransaction -> {
                val transaction =
                    createTransaction(action.amount, action.reference, action.mode, action.flags)

                // No action leads back to EmptyState, so after the first schedule the manager
                // stays in HasTransactionState.
                return State.HasTransactionState(listOf(transaction), emptyList())
            }

            else -> throw InvalidActionException(state, action)
        }
    }

    private fun handleHasTransactionState(
        state: State.HasTransactionState,
        action: TransactionsManagerApi.Action2,
    ): State {
        return when (action) {
            is TransactionsManagerApi.Action2.TransactionFinished -> {
                // A finish for an id not in the active list, such as a repeated completion,
                // returns the same state object.
                val transaction = state.activeTransactions
                    .firstOrNull { it.id == action.transactionId }
                    ?: return state

                transaction.state.removeObserver(stateListener)

                // With historyLimit 1 and one finished entry, trimHistory drops max(0, 1 - 1 + 1)
                // = 1 entry, so the history becomes just this transaction; with a limit of 3 and
                // five entries it keeps the last two plus this one.
                State.HasTransactionState(
                    state.activeTransactions - transaction,
                    trimHistory(state.finishedTransactions, transaction, historyLimit)
                )
            }

            is TransactionsManagerApi.Action2.ScheduleTransaction -> {
                val transaction =
                    createTransaction(action.amount, action.reference, action.mode, action.flags)

                State.HasTransactionState(
                    state.activeTransactions + transaction,
                    state.finishedTransactions,
                )
            }
        }
    }

    private fun reduce(state: State, action: TransactionsManagerApi.Action2): State = when (state) {
        is State.EmptyState -> handleEmptyState(state, action)
        is State.HasTransactionState -> handleHasTransactionState(state, action)
    }

    class InvalidActionException(state: State, action: TransactionsManagerApi.Action2) : AssertionError(
        "Invalid action $action in state ${state::class.java.simpleName}"
    )

    private val stateListener = object : Observer<Transaction.State> {
        override fun onEvent(event: Transaction.State) {
            when (event) {
                is Transaction.State.CompletedState -> {
                    // Dispatching from inside the listener goes back through mutableState.update,
                    // running reduce and then mutate again.
                    dispatch(TransactionsManagerApi.Action2.TransactionFinished(event.transaction.id))
                }
                is Transaction.State.FailedState -> {
                    dispatch(TransactionsManagerApi.Action2.TransactionFinished(event.transaction.id))
                }
                else -> {}
            }
        }
    }

    // Stops observing transactions that left the active list and starts observing newly added ones.
    internal fun mutate(old: State, new: State) {
        val oldTransactions: List<Transaction> = when (old) {
            is State.EmptyState -> emptyList()
            is State.HasTransactionState -> old.activeTransactions
        }

        val newTransactions: List<Transaction> = when (new) {
            is State.EmptyState -> emptyList()
            is State.HasTransactionState -> new.activeTransactions
        }

        // Transactions are compared by id, so membership does not depend on object identity.
        oldTransactions.filterNot { t ->
            newTransactions.any { it.id == t.id }
        }.forEach {
            it.state.removeObserver(stateListener)
        }

        newTransactions.filterNot { t ->
            oldTransactions.any { it.id == t.id }
        }.forEach {
            // Events are delivered with stateScope as the observer's context.
            it.state.addObserverWithContext(stateListener, this.stateScope)
        }
    }

    /**
     * Calls the device id provider every time, so the factory's lambda initializes the registry
     * once per created transaction.
     */
    fun resolveReference(reference: TransactionReference) = reference
        .withClientMetaDataId(deviceIdProvider.invoke())
}
