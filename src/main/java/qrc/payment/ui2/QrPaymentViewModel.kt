package qrc.payment.ui2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.ui.loading.ItemType
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentJsonParser
import json.JsonObject2
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import qrc.transaction.QrcCancelReason
import java.util.UUID

/**
 * The dev-mode QR payment: the developer picks the outcome, and after a short wait the payment ends
 * with it, without any service.
 */
internal class QrPaymentViewModel(private val checkout: QrcCheckout, private val reference: String?) : ViewModel() {

    val state = MutableLiveData<PaymentState>(PaymentState.Initial)

    fun start() {
        if (state.value === PaymentState.Initial) state.value = PaymentState.Selection
    }

    fun selectType(type: ItemType) {
        if (state.value !== PaymentState.Selection) return
        state.value = PaymentState.Loading
        viewModelScope.launch {
            delay(1000)
            state.value = type.failure?.let { PaymentState.Failed(false, it) } ?: PaymentState.Completed(demoPayment())
        }
    }

    fun onBackPressed() {
        when (state.value) {
            PaymentState.Selection -> state.value = PaymentState.Failed(true, QrcCancelReason.CancelledByMerchant)
            is PaymentState.Failed -> dismiss()
            else -> Unit
        }
    }

    fun dismiss() {
        (state.value as? PaymentState.Failed)?.let { state.value = PaymentState.Failed(true, it.failure) }
    }

    private fun demoPayment() = QrcPaymentJsonParser.parsePayment(
        JsonObject2()
            .put("uuid", UUID.randomUUID().toString())
            .put("type", "DEMO")
            .put("amount", checkout.amount)
            .put("referenceNumber", reference)
    )

    class Factory(private val checkout: QrcCheckout, private val reference: String?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = QrPaymentViewModel(checkout, reference) as T
    }
}
