/*
 * Keeps the refund screen's state in LiveData, starting at IdleState. showMethodsIfIdle advances
 * the state to ReadyState. handleOutcome maps a chosen outcome to either a QrcRefund wrapped in
 * SuccessState or a FailureState. Both paths first set LoadingState and apply the final state
 * after a 600 ms delay in viewModelScope.
 */
package refund

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.ui.loading.RefundOutcome
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import refund.RefundViewState.FailureState
import refund.RefundViewState.IdleState
import refund.RefundViewState.LoadingState
import refund.RefundViewState.ReadyState
import refund.RefundViewState.SuccessState

class RefundViewModel(
    val reference: String?,
    val amount: Long?,
) : ViewModel() {

    class RefundViewModelFactory(
        private val reference: String?,
        private val amount: Long?,
    ) : ViewModelProvider.Factory {
        /**
         * Returns a RefundViewModel whatever modelClass is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RefundViewModel(reference, amount) as T
    }

    val state = MutableLiveData<RefundViewState>(IdleState)

    /**
     * Any outcome besides the five listed leaves the state unchanged and shows no loading.
     */
    fun handleOutcome(outcome: RefundOutcome) {
        when (outcome) {
            RefundOutcome.SuccessPayPalRefund -> refundWith("PayPal")
            RefundOutcome.SuccessVenmoRefund -> refundWith("Venmo")
            RefundOutcome.RefundNotFound -> postFailure(RefundFailureReason.NotFound)
            RefundOutcome.InsufficientFunds -> postFailure(RefundFailureReason.InsufficientFunds)
            RefundOutcome.RefundFailed -> postFailure(RefundFailureReason.Failed)
            else -> Unit
        }
    }

    private fun postFailure(reason: RefundFailureReason) = runAfterLoading {
        state.setValue(FailureState(reason))
    }

    /**
     * For example, choosing SuccessVenmoRefund with both values null builds createRefund("Venmo",
     * "", 1000).
     */
    private fun refundWith(label: String) = runAfterLoading {
        // Missing values fall back to an empty reference and an amount of 1000.
        val refund = QrcRefundFactory().createRefund(label, reference ?: "", amount ?: 1000L)
        state.setValue(SuccessState(refund))
    }

    fun showMethodsIfIdle() {
        if (state.value !is IdleState) return
        // postValue applies on the main thread later, so state.value reads IdleState until then.
        state.postValue(ReadyState)
    }

    // Shows the loading state for a short moment before running the action.
    private fun runAfterLoading(action: () -> Unit) {
        state.setValue(LoadingState)
        // For example, InsufficientFunds gives LoadingState at once and FailureState 600 ms later.
        // If the view model is cleared first, the coroutine is cancelled and the state stays at
        // LoadingState.
        viewModelScope.launch {
            delay(600)
            action()
        }
    }
}
