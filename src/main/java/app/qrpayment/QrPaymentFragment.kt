/*
 * Shows the QR payment screen. It gives the base content fragment its title and its loading,
 * selection and failure child fragments, and it forwards each PaymentState from the
 * activity-scoped view model to dispatchState.
 */
package app.qrpayment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import app.ui.loading.ActionListFragment
import app.ui.loading.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentResultFragment
import qrc.payment.ui2.PaymentContentFragment
import qrc.payment.ui2.PaymentSelectionFragment
import qrc.payment.ui2.PaymentState
import qrc.payment.ui2.QrPaymentViewModel
import qrcode.R

internal class QrPaymentFragment : PaymentContentFragment() {

    override val titleRes: Int

        get() = R.string.qr_payment_title

    /**
     * Scoped to the activity, so this fragment sees the same state as the activity's other
     * fragments.
     */
    private val viewModel: QrPaymentViewModel by activityViewModels()

    private val stateObserver = Observer<PaymentState> {
        dispatchState(it)
    }

    override fun createLoadingFragment(): LoadingFragment = LoadingFragment()

    override fun createSelectionFragment(): ActionListFragment = PaymentSelectionFragment()

    override fun createFailureFragment(): PaymentResultFragment = QrPaymentResultFragment()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed, and
        // a re-created view does not register it twice.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }
}
