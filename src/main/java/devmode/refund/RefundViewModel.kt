/*
 * Simulates a card refund. startLoading moves Idle to ShowScenario. A chosen scenario shows
 * progress, then after a delay posts either Completed with a sample payload built from the refund
 * amount or Failed with a sample reason. The factory supplies the CardRefund action, which only
 * emitSuccess reads.
 */
package devmode.refund

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.payment5.RefundSamples
import app.ui.loading.RefundScenario
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RefundViewModel(
    private val refund: CardAction.CardRefund
) : ViewModel() {

    val state = MutableLiveData<RefundState>(RefundState.Idle)

    fun handleScenario(scenario: RefundScenario, context: Context) {
        when (scenario) {
            RefundScenario.SuccessRefund -> emitSuccess()
            RefundScenario.PaymentNotFound -> emitFailure(RefundSamples().createNotFound(context))
            RefundScenario.NotRefundable -> emitFailure(RefundSamples().createNotRefundable(context))
            RefundScenario.TechnicalError -> emitFailure(RefundSamples().createTechnicalError(context))
            else -> Unit
        }
    }

    private fun emitFailure(error: RefundFailureReason) {
        runAfterLoading { state.postValue(RefundState.Failed(error)) }
    }

    private fun emitSuccess() {
        runAfterLoading {
            state.postValue(RefundState.Completed(RefundSamples().createPayload(1000, refund.amount())))
        }
    }

    fun startLoading() {
        // Only Idle advances, so calling this again after a scenario was picked keeps the current
        // state.
        if (state.value is RefundState.Idle) {
            state.value = RefundState.ShowScenario
        }
    }

    // Shows progress, then runs the action after a short simulated delay.
    private fun runAfterLoading(action: () -> Unit) {
        state.postValue(RefundState.ShowProgress)
        // The launched job is cancelled if the view model is cleared during the delay, and then no
        // result is posted.
        viewModelScope.launch {
            delay(600)
            action()
        }
    }

    class RefundViewModelFactory(private val refund: CardAction.CardRefund) : ViewModelProvider.Factory {
        /**
         * Builds a RefundViewModel whatever modelClass is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RefundViewModel(refund) as T
    }
}
