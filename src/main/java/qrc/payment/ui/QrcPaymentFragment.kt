/*
 * Result screen that takes its strings from AppPaths and hands dismissal to the shared view model.
 */
package qrc.payment.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import feedback.ResultStrings
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment

class QrcPaymentFragment : PaymentResultFragment() {
    private val viewModel: QrcViewModel by activityViewModels()

    private val screenConfig = AppPaths.resultStrings()

    override val strings: ResultStrings
        get() = screenConfig

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Renders only the state current at view creation, which may be null, and does not observe
        // later changes.
        onStateChanged(viewModel.state.value)
    }

    override fun onDismiss() {
        viewModel.dismiss()
    }
}
