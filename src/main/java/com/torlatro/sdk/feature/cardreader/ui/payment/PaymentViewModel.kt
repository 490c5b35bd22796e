/*
 * Wraps a CardReaderPayment presenter, exposes its event stream as LiveData and keeps a step state
 * machine alongside it. Every presenter event is folded into the current step by applyStateStep.
 * User actions from the fragment reshape the step through normalizeStep, revertStep and
 * unwrapStep. PendingStep wraps the step that a confirmation dialog would return to. Some
 * transitions also send CancelAction to the presenter, so cancelling a payment can come either
 * from events or from these step changes.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import livedata.asLiveData
import app.observable.MutableValue
import app.observable.Observer
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentEventState

internal class PaymentViewModel : ViewModel() {
    sealed class PaymentStep {
        object ProcessingStep : PaymentStep()
        object ClosedStep : PaymentStep()
        object FinishedStep : PaymentStep()
        object IdleStep : PaymentStep()
        object DismissedStep : PaymentStep()
        /**
         * While the step is a PendingStep the fragment shows the confirmation dialog. The wrapped
         * step is where the flow goes after the user answers.
         */
        class PendingStep(val step: PaymentStep) : PaymentStep()
    }

    sealed class ViewAction {
        object StartAction : ViewAction()
        object BackAction : ViewAction()
        object FinishAction : ViewAction()
    }

    /**
     * Starts at IdleStep and changes only through update, whose functions receive the current
     * step.
     */
    private val stepNavigator = MutableValue.create<PaymentStep>(PaymentStep.IdleStep)
    private val presenter = CardReaderPayment.create(CardReaderFeature.paymentProcessor)
    private val stateLiveData: LiveData<PaymentEventState> = presenter.state.asLiveData()
    /**
     * Fed by the same presenter state the fragment observes, so every event both drives the
     * screens and advances the step.
     */
    private val stateListener = Observer<PaymentEventState> { stepNavigator.update { step -> step.applyStateStep(it) } }
    private val stepLiveData: LiveData<PaymentStep> = stepNavigator.asLiveData()

    val state: LiveData<PaymentEventState> get() = stateLiveData
    val steps: LiveData<PaymentStep> get() = stepLiveData

    init {
        presenter.state.addObserver(stateListener)
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the listener added in init, so the presenter stops updating a cleared view
        // model.
        presenter.state.removeObserver(stateListener)
    }

    fun dispatch(viewAction: ViewAction) {
        when (viewAction) {
            ViewAction.StartAction -> stepNavigator.update { step -> step.normalizeStep() }
            ViewAction.FinishAction -> stepNavigator.update { step -> step.unwrapStep() }
            ViewAction.BackAction -> stepNavigator.update { step -> step.revertStep() }
        }
    }

    fun sendAction(action: CardReaderPayment.PaymentAction) {
        presenter.dispatch(action)
    }

    /**
     * Back-press handling. For example, Idle stays Idle; Processing becomes Closed and the
     * fragment finishes; Dismissed becomes Pending(Dismissed) and the dialog opens; Pending and
     * Closed are unchanged.
     */
    private fun PaymentStep.normalizeStep(): PaymentStep = when (this) {
        PaymentStep.IdleStep -> PaymentStep.IdleStep
        PaymentStep.ProcessingStep -> PaymentStep.ClosedStep
        // From Finished a back press cancels at once without asking, and the step returns to Idle.
        PaymentStep.FinishedStep -> PaymentStep.IdleStep.also {
            presenter.dispatch(CardReaderPayment.PaymentAction.CancelAction)
        }
        PaymentStep.DismissedStep -> PaymentStep.PendingStep(this)
        is PaymentStep.PendingStep,
        PaymentStep.ClosedStep -> this
    }

    /**
     * Positive dialog answer. Pending(Processing) becomes Closed, Pending(Idle) becomes Idle, and
     * any other wrapped step is restored while CancelAction is sent. Non-pending steps are
     * unchanged.
     */
    private fun PaymentStep.revertStep(): PaymentStep = when (this) {
        is PaymentStep.PendingStep -> when (this.step) {
            is PaymentStep.ProcessingStep -> PaymentStep.ClosedStep
            PaymentStep.IdleStep -> this.step
            else -> this.step.also { presenter.dispatch(CardReaderPayment.PaymentAction.CancelAction) }
        }
        else -> this
    }

    /**
     * Negative dialog answer: the wrapped step is restored with no cancel, and a non-pending step
     * is returned as is.
     */
    private fun PaymentStep.unwrapStep(): PaymentStep = when (this) {
        is PaymentStep.PendingStep -> this.step
        else -> this
    }

    private fun PaymentStep.applyStateStep(it: PaymentEventState): PaymentStep {
        // Connection and initial events never change the step, even inside a pending dialog.
        when (it) {
            is PaymentEventState.ConnectingToTransactionEvent, is PaymentEventState.InitialEvent -> return this
            else -> Unit
        }
        return when (it) {
            is PaymentEventState.PresentCardEvent -> PaymentStep.FinishedStep
            is PaymentEventState.RequireSignatureEvent -> PaymentStep.DismissedStep
            is PaymentEventState.UploadSignatureEvent -> PaymentStep.DismissedStep
            is PaymentEventState.ConnectingEvent -> when {
                // Only DatecsTouchV1 readers map this event to DismissedStep, so only they can ask
                // for confirmation here.
                it.reader.model == ReaderModel.DatecsTouchV1 -> PaymentStep.DismissedStep
                else -> PaymentStep.IdleStep
            }
            is PaymentEventState.NoAppsEvent -> when {
                it.reader.model == ReaderModel.DatecsTouchV1 -> PaymentStep.DismissedStep
                else -> PaymentStep.FinishedStep
            }
            is PaymentEventState.AppListItemsEvent -> PaymentStep.FinishedStep
            is PaymentEventState.CompletedEvent -> PaymentStep.ProcessingStep
            is PaymentEventState.FailedEvent -> PaymentStep.ProcessingStep
            is PaymentEventState.CancelEvent -> PaymentStep.FinishedStep
            else -> PaymentStep.IdleStep
        }.let { result ->
            when (this@applyStateStep) {
                is PaymentStep.PendingStep -> when (result) {
                    // While a dialog is open, later events stay wrapped, so Pending(Dismissed)
                    // plus PresentCardEvent becomes Pending(Finished). An Idle result drops the
                    // wrapper, and handleDialog then dismisses the dialog.
                    PaymentStep.IdleStep -> result
                    else -> PaymentStep.PendingStep(result)
                }
                else -> result
            }
        }
    }
}
