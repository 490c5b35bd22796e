/*
 * Simulates a card payment as timed state changes. ProcessingFragment passes the chosen
 * PaymentStatus to handleStatus. Success becomes Loading, then Processed, then Completed with a
 * sample payload, while cancellation or technical error becomes a sample failure. state starts
 * Idle and start moves it to Started. Delays run in viewModelScope, so pending steps are cancelled
 * when the model is cleared, and every later step uses postValue.
 */
package app.ui.status

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.cardpayment.GratuityMode
import app.payment5.TransactionSamples
import app.ui.loading.PaymentStatus
import com.torlatro.sdk.feature.cardreader.payment.PaymentFailure
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CardPaymentViewModel(
        val merchantId: String?,
        val amount: Long,
        private val tippingMode: GratuityMode
) : ViewModel() {

    val state = MutableLiveData<CardPaymentState>(CardPaymentState.Idle)

    /**
     * Moves the flow from idle to started; any later state is left as it is.
     */
    fun start() {
        if (state.value is CardPaymentState.Idle) {
            // Emit the Start event
            state.value = CardPaymentState.Started
        }
    }

    /**
     * Statuses other than the three handled ones change nothing.
     */
    fun handleStatus(status: PaymentStatus, context: Context) {
        when(status) {
            PaymentStatus.SuccessPaid -> {
                if (tippingMode != GratuityMode.None) {
                    // With any gratuity mode other than None, success simulates a paid amount of
                    // 300.
                    onPaymentSuccess(300L)
                } else {
                    onPaymentSuccess()
                }
            }
            // A new TransactionSamples builds the failure, and handleResult decides its timing.
            PaymentStatus.CancelledByCustomer -> handleResult(TransactionSamples().createDeclined(context))
            PaymentStatus.TechnicalError -> handleResult(TransactionSamples().createTimeout(context))
            else -> { }
        }
    }

    private fun handleResult(result: PaymentFailure) {
        val handle = { state.postValue(CardPaymentState.Failed(result)) }
        // Immediate and AmountLimit fail at once. Other results show Loading first and fail after 600 ms.
        when (result) {
            is PaymentFailure.Immediate, is PaymentFailure.AmountLimit -> handle()
            else -> runAfterLoading { handle() }
        }
    }

    private fun onPaymentSuccess(paidAmount: Long? = null) {
        viewModelScope.launch {
            // Emit loading state
            state.postValue(CardPaymentState.Loading)
            delay(600)
            // Emit the Processed event
            state.postValue(CardPaymentState.Processed(paidAmount))
            // Timing from the tap: Loading at 0 ms and Processed at 600 ms. Completed follows at
            // 3600 ms with an amount, or at 1600 ms without.
            delay(if (paidAmount != null) 3000L else 1000L)

            // A null merchantId is passed as an empty string. The payload combines the configured
            // amount with the paid amount.
            val payload = TransactionSamples().createResultPayload(merchantId ?: "", amount, paidAmount)
            // Emit the Completed event with the result payload
            state.postValue(CardPaymentState.Completed(payload))
        }
    }

    private fun runAfterLoading(action: () -> Unit) {
        // Loading is posted at once, and the failure follows 600 ms later from the coroutine.
        state.postValue(CardPaymentState.Loading)
        viewModelScope.launch {
            delay(600)
            action()
        }
    }

    /**
     * Builds a CardPaymentViewModel whatever modelClass asks for, so the unchecked cast is only
     * correct for that class.
     */
    class Factory(private val merchantId: String?,
                  private val amount: Long,
                  private val tippingMode: GratuityMode): ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CardPaymentViewModel(merchantId, amount, tippingMode) as T
        }
    }
}
