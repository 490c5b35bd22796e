/*
 * Idle status screen that observes the shared payment state while its view lives and passes each
 * state to render, using texts from TipConfigs.
 */
package app.qrc.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentStatusFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState
import app.ui.feedback.ScreenConfig

class TipFragment : PaymentStatusFragment()
{
    private val viewModel by activityViewModels<QrcPaymentViewModel>()

    override val statusTexts: ScreenConfig = TipConfigs.create()

    private fun onResult(tip: TipFragment, state: QrcPaymentState) { tip.render(state) }

    private val resultObserver = Observer<QrcPaymentState>
    {
        onResult(this, it)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the subscription ends with the view and is renewed each
        // time the view is created.
        viewModel.state.observe(viewLifecycleOwner, resultObserver)
    }
}
