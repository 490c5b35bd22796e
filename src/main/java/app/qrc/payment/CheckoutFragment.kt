/*
 * Hosts a QR payment checkout: inflates its own layout, builds the activity-scoped
 * QrcPaymentViewModel from this fragment's payment id, checkout and reference, and plugs in
 * PaymentHostFragment as the host. Once the view exists it observes the state, forwards each state
 * to renderPayment, then calls load.
 */
package app.qrc.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState
import com.torlatro.sdk.feature.qrc.ui.payment.ToolbarFragment
import services.CheckoutLayout

class CheckoutFragment : QrcPaymentFragment()
{
    private fun onResult(
        checkout: CheckoutFragment,
        state: QrcPaymentState)
    {
        checkout.renderPayment(state)
    }

    override fun createHostFragment(): ToolbarFragment = PaymentHostFragment()

    /**
     * One instance is kept per fragment. Because it is registered with viewLifecycleOwner, it is
     * dropped when the view is destroyed, so a recreated view does not stack a second
     * subscription.
     */
    private val resultObserver = Observer<QrcPaymentState>
    {
        onResult(this, it)
    }

    /**
     * The factory runs only if the activity holds no instance yet. First access is in
     * onViewCreated, so paymentId, checkout and paymentReference are read at that point.
     */
    private val viewModel: QrcPaymentViewModel by activityViewModels {
        QrcPaymentViewModel.Factory(
            requireContext(),
            sessionIdOf(this),
            checkoutOf(this),
            referenceOf(this))
    }

    private fun sessionIdOf(checkout: CheckoutFragment) = checkout.paymentId

    private fun referenceOf(checkout: CheckoutFragment) = checkout.paymentReference

    private fun checkoutOf(checkout: CheckoutFragment) = checkout.checkout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View =
        inflater.inflate(CheckoutLayout.LAYOUT, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, resultObserver)
        viewModel.load()

        // Back press cancels the payment while the view is alive
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.cancel()
        }
    }
}
