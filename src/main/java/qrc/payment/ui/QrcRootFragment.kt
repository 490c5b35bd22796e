/*
 * Toolbar host that renders each payment state and supplies the concrete screens: the QR code as
 * detail, status as idle, the result screen for errors, setup as the completion step and the info
 * screen.
 */
package qrc.payment.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.ui.feedback.CompletionFragment
import app.ui.feedback.InfoFragment
import app.ui.feedback.Range
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentStatusFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState
import com.torlatro.sdk.feature.qrc.ui.payment.ToolbarFragment

class QrcRootFragment : ToolbarFragment() {
    private val viewModel: QrcViewModel by activityViewModels()

    override val hostStrings: Range = RootStringsProvider.create()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing on viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not receive states twice.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

    private val stateObserver = Observer<QrcPaymentState> { state ->
        renderState(state)
    }

    override fun showActiveState() {
        super.showActiveState()
        // The info screen is shown only after the base class has shown the active state, and only
        // when the view model asks for it.
        if (viewModel.shouldShowInfo()) {
            showInfoScreen()
        }
    }

    override fun createInfoScreen(): InfoFragment = QrcInfoFragment()

    override fun createDetailFragment(): QrCodeFragment = QrcQrCodeFragment()

    override fun createIdleFragment(): PaymentStatusFragment = QrcStatusFragment()

    override fun createErrorFragment(): PaymentResultFragment = QrcPaymentFragment()

    override fun createInfoFragment(): CompletionFragment = QrcSetupFragment()
}
