/*
 * Payment result screen backed by the activity-scoped QrPaymentViewModel: dismissal goes to the
 * view model, and a Failed state already held when the view is created fills the content with its
 * reason.
 */
package qrc.payment.ui2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment

internal abstract class QrcPaymentBaseFragment : PaymentResultFragment() {

    val viewModel2 by activityViewModels<QrPaymentViewModel>()

    private fun handleState(state: PaymentState?) {
        if (state is PaymentState.Failed) {
            updateContent(state.failure)
        }
    }

    override fun onDismiss() {
        viewModel2.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A single read, not an observation, so later state changes are not applied here.
        handleState(viewModel2.state.value)
    }
}
