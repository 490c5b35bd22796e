/*
 * Drives one card-reader refund through a state machine: Start moves from Initial to reading the
 * refund store, schedules a refund when no matching one exists, then follows that refund process
 * through confirmation and refunding to a completed or failed end. Two observers turn store and
 * refund-process states into actions that go back through dispatch, which runs reduce inside
 * state.update and logs each transition. Reducers return new states; only onCancel and onConfirm
 * reach out, sending events to the held refund process. mutate, handed to MutableValue.create,
 * takes the previous and next state and is where observers are attached or detached and where
 * scheduling is sent, so side effects follow state changes rather than actions.
 */
package weltanex

import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventCancel
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundEvent.RefundEventConfirm
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateCompleted
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateFailed
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateRefunding
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundProcess.RefundState.RefundStateWaitingConfirmation
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore.RefundAction.ScheduleRefundAction
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import weltanex.WeltaNexViewModel.WeltaNexState.CompletedState
import weltanex.WeltaNexViewModel.WeltaNexState.ConnectingState
import weltanex.WeltaNexViewModel.WeltaNexState.ConnectingState.ConnectingToRefundsManagerState
import weltanex.WeltaNexViewModel.WeltaNexState.ConnectingState.SchedulingRefundState
import weltanex.WeltaNexViewModel.WeltaNexState.FailedState
import weltanex.WeltaNexViewModel.WeltaNexState.InitialState
import weltanex.WeltaNexViewModel.WeltaNexState.RefundingState
import weltanex.WeltaNexViewModel.WeltaNexState.RetrievePaymentFailedState
import weltanex.WeltaNexViewModel.WeltaNexState.WaitingConfirmationState
import state.machine.StateMachine

/**
 * refundsManager defaults to CardReaderFeature.refunds; every store observation and every
 * ScheduleRefundAction in this class goes through this one field.
 */
class WeltaNexViewModel(
    private val refundsManager: RefundStore = CardReaderFeature.refunds
) : StateMachine<WeltaNexViewModel.WeltaNexState, WeltaNexViewModel.WeltaNexAction> 
{
    /**
     * Observed only while the state is ConnectingToRefundsManager or SchedulingRefund (see
     * refundsManagerOf). HasRefunds merges refunds and pendingRefunds into one list, so
     * onRefundsFound matches the id against both; any other store state is dropped.
     */
    private val refundsManagerListener = object : Observer<RefundStore.RefundState>
    {
        override fun onEvent(refundState: RefundStore.RefundState)
        {
            when (refundState) {
                is RefundStore.RefundState.EmptyState -> dispatch(WeltaNexAction.RefundsResultAction.EmptyRefundsAction)
                is RefundStore.RefundState.HasRefundsState -> dispatch(WeltaNexAction.RefundsResultAction.HasRefundsAction(refundState.refunds + refundState.pendingRefunds))
                else -> {}
            }
        }
    }

    /**
     * Observed only while the state holds a refund process (see refundsOf); each process state
     * becomes the matching result action carrying that state's refundInfo, so reducers can replace
     * the stored info, and unlisted states are dropped.
     */
    private val refundStateListener = object : Observer<RefundProcess.RefundState>
    {
        override fun onEvent(refundState: RefundProcess.RefundState)
        {
            when (refundState) {
                is RefundStateWaitingConfirmation -> dispatch(WeltaNexAction.RefundsResultAction.WaitingConfirmationAction(refundState.refundInfo))
                is RefundStateRefunding -> dispatch(WeltaNexAction.RefundsResultAction.RefundingAction(refundState.refundInfo))
                is RefundStateFailed -> dispatch(WeltaNexAction.RefundsResultAction.FailedAction(refundState.refundInfo, refundState.failureReason))
                is RefundStateCompleted -> dispatch(WeltaNexAction.RefundsResultAction.CompletedAction(refundState.refundInfo, refundState.payload))
                else -> {}
            }
        }
    }

    /**
     * Starts at InitialState; mutate is passed to MutableValue.create as the callback that takes
     * the previous and next value.
     */
    private val state: MutableValue<WeltaNexState> = MutableValue.create(InitialState, ::mutate)

    override fun getState(): Observable<WeltaNexState> = state

    /**
     * Returns the refund process a state owns: only ConnectingToRefund, WaitingConfirmation and
     * Refunding carry one, and every other state yields null.
     */
    private fun refundsOf(state: WeltaNexState): RefundProcess? {
        return when (state) {
            is ConnectingState.ConnectingToRefundState -> state.refund
            is WaitingConfirmationState -> state.refund
            is RefundingState -> state.refund
            else -> null
        }
    }

    /**
     * Non-null only for the two phases that wait on the store's list; the value is always the
     * injected refundsManager and serves as an on/off flag for observing it.
     */
    private fun refundsManagerOf(state: WeltaNexState): RefundStore? {
        return when (state) {
            is ConnectingState.ConnectingToRefundsManagerState -> refundsManager
            is ConnectingState.SchedulingRefundState -> refundsManager
            else -> null
        }
    }

    // Attaches and detaches the observers as the state moves between phases
    internal fun mutate(previous: WeltaNexState, next: WeltaNexState) {
        // The refund observer is toggled only on null/non-null edges, so ConnectingToRefund to
        // WaitingConfirmation to Refunding keeps the single subscription added on entry, and
        // moving to Completed, Failed, Initial or RetrievePaymentFailed removes it.
        val previousRefund = refundsOf(previous)
        val nextRefund = refundsOf(next)

        if (previousRefund == null && nextRefund != null) {
            nextRefund.state.addObserver(refundStateListener)
        }
        if (previousRefund != null && nextRefund == null) {
            previousRefund.state.removeObserver(refundStateListener)
        }

        // Same edge rule for the store: ConnectingToRefundsManager to SchedulingRefund keeps one
        // observer, and reaching ConnectingToRefund drops it because refundsManagerOf returns null
        // there.
        val previousManager = refundsManagerOf(previous)
        val nextManager = refundsManagerOf(next)

        if (previousManager == null && nextManager != null) {
            nextManager.state.addObserver(refundsManagerListener)
        }
        if (previousManager != null && nextManager == null) {
            previousManager.state.removeObserver(refundsManagerListener)
        }

        // Scheduling is sent only on entering SchedulingRefund, not on a SchedulingRefund to
        // SchedulingRefund repeat, and only after the store observer above is in place, so the
        // store's later state reaches refundsManagerListener.
        if (previous !is ConnectingState.SchedulingRefundState && next is ConnectingState.SchedulingRefundState) {
            refundsManager.dispatch(ScheduleRefundAction(next.refundInfo))
        }
    }

    /**
     * Both observers call this too, so store and refund-process updates follow the same
     * reduce-and-log path as caller actions.
     */
    override fun dispatch(action: WeltaNexAction) {
        state.update {
            val newState = reduce(it, action)
            // Uses the toString overrides below, so a line reads like Initial ->
            // ConnectingToRefundsManager with Action: Start[id].
            Logger2.logger().i("State: $it -> $newState. Action: $action")
            newState
        }
    }

    /**
     * The when is exhaustive over the sealed WeltaNexAction, so a new action subclass fails
     * compilation until it gets a branch here. Each handler returns the unchanged state in phases
     * where its action does not apply.
     */
    fun reduce(state: WeltaNexState, action: WeltaNexAction): WeltaNexState = when (action)
    {
        is WeltaNexAction.StartAction -> onStart(state, action)
        is WeltaNexAction.StopAction -> onStop(state, action)
        is WeltaNexAction.CancelAction -> onCancel(state, action)
        is WeltaNexAction.ConfirmAction -> onConfirm(state, action)
        is WeltaNexAction.RefundsResultAction.CompletedAction -> onRefundCompleted(state, action)
        is WeltaNexAction.RefundsResultAction.FailedAction -> onRefundFailed(state, action)
        is WeltaNexAction.RefundsResultAction.RetrievePaymentFailedAction -> onRetrievePaymentFailed(state, action)
        is WeltaNexAction.RefundsResultAction.EmptyRefundsAction -> onEmptyRefunds(state, action)
        is WeltaNexAction.RefundsResultAction.HasRefundsAction -> onRefundsFound(state, action)
        is WeltaNexAction.RefundsResultAction.WaitingConfirmationAction -> onWaitingConfirmation(state, action)
        is WeltaNexAction.RefundsResultAction.RefundingAction -> onRefunding(state, action)
    }

    /**
     * Leaves the state unchanged and only sends RefundEventCancel to the held process; any
     * resulting change comes back through refundStateListener. Outside WaitingConfirmation the
     * cancel is ignored.
     */
    private fun onCancel(state: WeltaNexState, action: WeltaNexAction.CancelAction): WeltaNexState
    {
        when (state)
        {
            is WaitingConfirmationState -> state.refund.send(RefundEventCancel)
            else -> {}
        }
        return state
    }

    /**
     * Same pattern as onCancel with RefundEventConfirm: the move to Refunding or a final state
     * arrives later through refundStateListener.
     */
    private fun onConfirm(state: WeltaNexState, action: WeltaNexAction.ConfirmAction): WeltaNexState
    {
        when (state)
        {
            is WaitingConfirmationState -> state.refund.send(RefundEventConfirm)
            else -> {}
        }
        return state
    }

    /**
     * From any connecting phase the action's refundInfo is used; from Refunding or
     * WaitingConfirmation the stored refundInfo is kept and only the payload is taken. Initial and
     * terminal states ignore late completions.
     */
    private fun onRefundCompleted(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.CompletedAction): WeltaNexState
    {
        return when (state)
        {
            is ConnectingState -> CompletedState(action.refundInfo, action.payload)
            is RefundingState -> CompletedState(state.refundInfo, action.payload)
            is WaitingConfirmationState -> CompletedState(state.refundInfo, action.payload)
            else -> state
        }
    }

    /**
     * An empty store during ConnectingToRefundsManager leads to scheduling a refund; in
     * SchedulingRefund an empty list is ignored while the scheduled refund has not yet appeared.
     */
    private fun onEmptyRefunds(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.EmptyRefundsAction): WeltaNexState
    {
        return when (state)
        {
            is ConnectingToRefundsManagerState -> SchedulingRefundState(state.refundInfo)
            else -> state
        }
    }

    /**
     * Unlike onRefundCompleted, every accepted branch takes refundInfo from the action. Failures
     * arriving in Initial or a terminal state are ignored.
     */
    private fun onRefundFailed(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.FailedAction): WeltaNexState
    {
        return when (state)
        {
            is ConnectingState -> FailedState(action.refundInfo, action.failureReason)
            is RefundingState -> FailedState(action.refundInfo, action.failureReason)
            is WaitingConfirmationState -> FailedState(action.refundInfo, action.failureReason)
            else -> state
        }
    }

    /**
     * Looks up the refund whose id equals the tracked refundInfo.id. Example: the store holds ids
     * a and b and the tracked id is c; from ConnectingToRefundsManager this goes to
     * SchedulingRefund, whose entry in mutate dispatches ScheduleRefundAction, while from
     * SchedulingRefund it stays put until a list containing c arrives. On a match both phases move
     * to ConnectingToRefund, which makes mutate attach refundStateListener.
     */
    private fun onRefundsFound(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.HasRefundsAction): WeltaNexState 
    {
        when (state)
        {
            is ConnectingState.SchedulingRefundState -> 
            {
                // With duplicate ids the first match wins, and refunds come before pendingRefunds
                // in the merged list.
                val refund = action.refunds.firstOrNull { it.id == state.refundInfo.id } ?: return state
                return ConnectingState.ConnectingToRefundState(state.refundInfo, refund)
            }

            is ConnectingState.ConnectingToRefundsManagerState -> 
            {
                val refund = action.refunds.firstOrNull { it.id == state.refundInfo.id }
                if (refund == null) return SchedulingRefundState(state.refundInfo)
                return ConnectingState.ConnectingToRefundState(state.refundInfo, refund)
            }

            else -> return state
        }
    }

    /**
     * Keeps the same refund process, so the refund observer stays attached, and refreshes
     * refundInfo from the action; repeated Refunding reports only replace the info.
     */
    private fun onRefunding(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.RefundingAction): WeltaNexState
    {
        return when (state)
        {
            is ConnectingState.ConnectingToRefundState -> RefundingState(action.refundInfo, state.refund)
            is RefundingState -> RefundingState(action.refundInfo, state.refund)
            is WaitingConfirmationState -> RefundingState(action.refundInfo, state.refund)
            else -> state
        }
    }

    /**
     * Accepted from every state, Initial and terminal ones included; the new state holds neither a
     * process nor the store, so mutate detaches whichever observers were attached.
     */
    private fun onRetrievePaymentFailed(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.RetrievePaymentFailedAction): WeltaNexState
    {
        return RetrievePaymentFailedState(action.retrieveFailureReason)
    }

    /**
     * Mirrors onRefunding: the process may move back from Refunding to WaitingConfirmation, and
     * the held refund is carried over.
     */
    private fun onWaitingConfirmation(state: WeltaNexState, action: WeltaNexAction.RefundsResultAction.WaitingConfirmationAction): WeltaNexState
    {
        return when (state)
        {
            is ConnectingState.ConnectingToRefundState -> WaitingConfirmationState(action.refundInfo, state.refund)
            is RefundingState -> WaitingConfirmationState(action.refundInfo, state.refund)
            is WaitingConfirmationState -> WaitingConfirmationState(action.refundInfo, state.refund)
            else -> state
        }
    }

    /**
     * Only Initial accepts Start, so a second Start during a run is ignored and a new run needs
     * StopAction first.
     */
    private fun onStart(state: WeltaNexState, action: WeltaNexAction.StartAction): WeltaNexState
    {
        return when (state)
        {
            is InitialState -> ConnectingToRefundsManagerState(action.refundInfo)
            else -> state
        }
    }

    /**
     * Returns Initial from any state, so mutate removes any attached observers; no event is sent
     * to the refund process here.
     */
    private fun onStop(state: WeltaNexState, action: WeltaNexAction.StopAction): WeltaNexState
    {
        return InitialState
    }

    /**
     * The toString overrides feed the log line in dispatch; payload-carrying actions print only
     * their name, except StartAction, which adds the refund id.
     */
    sealed class WeltaNexAction
    {
        class StartAction(val refundInfo: RefundInfo) : WeltaNexAction()
        {
            override fun toString(): String
            {
                return "Start[${refundInfo.id}]"
            }
        }

        object StopAction : WeltaNexAction()
        {
            override fun toString(): String
            {
                return "Stop"
            }
        }

        object CancelAction : WeltaNexAction()
        {
            override fun toString(): String
            {
                return "Cancel"
            }
        }

        class ConfirmAction : WeltaNexAction()
        {
            override fun toString(): String
            {
                return "Confirm"
            }
        }

        // Results reported by the two observers; RetrievePaymentFailedAction is produced by
        // neither observer here and reaches reduce only through a caller's dispatch.
        sealed class RefundsResultAction : WeltaNexAction()
        {
            object EmptyRefundsAction : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "EmptyRefunds"
                }
            }

            /**
             * refunds is the merged refunds plus pendingRefunds list built in
             * refundsManagerListener.
             */
            class HasRefundsAction(val refunds: List<RefundProcess>) : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "HasRefunds"
                }
            }

            class WaitingConfirmationAction(val refundInfo: RefundInfo) : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "WaitingConfirmation"
                }
            }

            class RefundingAction(val refundInfo: RefundInfo) : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "Refunding"
                }
            }

            class CompletedAction(val refundInfo: RefundInfo, val payload: RefundPayload) : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "Completed"
                }
            }

            class FailedAction(val refundInfo: RefundInfo, val failureReason: RefundFailureReason) : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "Failed"
                }
            }

            class RetrievePaymentFailedAction(val retrieveFailureReason: RetrieveCardPaymentFailureReason) : RefundsResultAction()
            {
                override fun toString(): String
                {
                    return "RetrievePaymentFailed"
                }
            }
        }
    }

    /**
     * Only ConnectingToRefund, WaitingConfirmation and Refunding hold a RefundProcess, and only
     * ConnectingToRefundsManager and SchedulingRefund mean the store is observed; mutate relies on
     * exactly this split.
     */
    sealed class WeltaNexState
    {
        object InitialState : WeltaNexState()
        {
            override fun toString(): String
            {
                return "Initial"
            }
        }

        // Grouping the three connecting phases lets onRefundCompleted and onRefundFailed end any
        // of them with one branch.
        sealed class ConnectingState : WeltaNexState()
        {
            class ConnectingToRefundsManagerState(val refundInfo: RefundInfo) : ConnectingState()
            {
                override fun toString(): String
                {
                    return "ConnectingToRefundsManager"
                }
            }

            class SchedulingRefundState(val refundInfo: RefundInfo) : ConnectingState()
            {
                override fun toString(): String
                {
                    return "SchedulingRefund"
                }
            }

            /**
             * The matching process has been found and is observed, and the machine waits for its
             * first state report.
             */
            class ConnectingToRefundState(val refundInfo: RefundInfo, val refund: RefundProcess) : ConnectingState()
            {
                override fun toString(): String
                {
                    return "ConnectingToRefund"
                }
            }
        }

        class WaitingConfirmationState(val refundInfo: RefundInfo, val refund: RefundProcess) : WeltaNexState()
        {
            override fun toString(): String
            {
                return "WaitingConfirmation"
            }
        }

        class RefundingState(val refundInfo: RefundInfo, val refund: RefundProcess) : WeltaNexState()
        {
            override fun toString(): String
            {
                return "Refunding"
            }
        }

        // Failed, RetrievePaymentFailed and Completed are terminal: every handler except onStop
        // and onRetrievePaymentFailed returns them unchanged.
        class FailedState(val refundInfo: RefundInfo, val failureReason: RefundFailureReason) : WeltaNexState()
        {
            override fun toString(): String
            {
                return "Failed"
            }
        }

        class RetrievePaymentFailedState(val retrieveFailureReason: RetrieveCardPaymentFailureReason) : WeltaNexState()
        {
            override fun toString(): String
            {
                return "RetrievePaymentFailed"
            }
        }

        class CompletedState(val refundInfo: RefundInfo, val payload: RefundPayload) : WeltaNexState()
        {
            override fun toString(): String
            {
                return "Completed"
            }
        }
    }
}
