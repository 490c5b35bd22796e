/*
 * Toolbar host that fills each ToolbarFragment slot with one of the app's own fragments, all
 * sharing the activity-scoped QrcPaymentViewModel. It forwards every state from the view model to
 * renderState. When the active state is shown, it also opens the info screen if the view model
 * asks for it.
 */
package app.qrc.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentStatusFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState
import com.torlatro.sdk.feature.qrc.ui.payment.ToolbarFragment
import app.ui.feedback.CompletionFragment
import app.ui.feedback.InfoFragment
import app.ui.feedback.Range

class PaymentHostFragment : ToolbarFragment()
{
    private fun onResult(
        host: PaymentHostFragment,
        state: QrcPaymentState)
    {
        host.renderState(state)
    }

    private val resultObserver = Observer<QrcPaymentState>
    {
        onResult(this, it)
    }

    private val viewModel by activityViewModels<QrcPaymentViewModel>()

    override fun showActiveState()
    {
        // The base active state is shown first. The info screen is added on top only when
        // shouldShowInfoScreen returns true.
        super.showActiveState()

        if (viewModel.shouldShowInfoScreen())
            showInfoScreen()
    }

    override fun createErrorFragment(): PaymentResultFragment = QrCardFragment()

    override fun createIdleFragment(): PaymentStatusFragment = TipFragment()

    override fun createInfoScreen(): InfoFragment = ShareFragment()

    override fun createInfoFragment(): CompletionFragment = SuccessFragment()

    override fun createDetailFragment(): QrCodeFragment = ReceiptImageFragment()

    /**
     * Created once when the host is constructed, not once per view.
     */
    override val hostStrings: Range = ActiveObservers.create()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, resultObserver)
    }
}
