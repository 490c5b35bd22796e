/*
 * Error result screen that renders the shared view model's current state once, when its view is
 * created, and hands dismissal back to the view model.
 */
package app.qrc.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment
import feedback.ResultStrings

class QrCardFragment : PaymentResultFragment()
{
    private val viewModel by activityViewModels<QrcPaymentViewModel>()

    override val strings: ResultStrings = QrCardStrings.create()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // This is a one-time read, and later state changes are not observed here.
        onStateChanged(viewModel.state.value)
    }

    override fun onDismiss()
    {
        viewModel.dismiss()
    }
}
