/*
 * Hosts a QR payment: it takes the checkout and reference from the controller's QrcPayment action,
 * builds an activity-scoped QrPaymentViewModel from them, and renders its state. Selection shows
 * the subclass's content fragment; Completed, Failed and Invalid are reported to the controller,
 * while Initial and Loading change nothing here. Back presses go to the view model rather than to
 * the activity.
 */
package qrc.payment.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.ui.base.BaseFragment
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl
import com.torlatro.sdk.feature.qrc.model.QrcPaymentCopier
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.feature.qrc.ui.payment.PayPalQrcPaymentFailureReasonMapper
import com.torlatro.sdk.ui.TorlatroResult
import qrc.R
import qrc.transaction.QrcCancelReason

internal abstract class PaymentResultFragment : BaseFragment() {

    /**
     * Resolved on first use; any other action type throws, and this also happens on first access
     * to checkout, paymentReference or the view model.
     */
    private val paymentAction by lazy {
        (controller.action as? QrcAction.QrcPayment)
            ?: throw IllegalArgumentException("The Action must be of type QrcPayment")
    }

    private val viewModel by activityViewModels<QrPaymentViewModel> {
        QrPaymentViewModel.Factory(checkout, paymentReference)
    }

    private val stateObserver = Observer<PaymentState> { onStateChanged(it) }

    private var currentFragmentName: String? = null

    /**
     * The failure is always reported; only a retryable failure also finishes the controller.
     */
    private fun onFailed(state: PaymentState.Failed) {
        controller.failure(toErrorResult(state.failure))
        if (state.retryable) {
            controller.finish()
        }
    }

    private fun showChildFragment(childFragment: Fragment) {
        // Deduplicates by simple class name, so a repeated Selection does not replace the content
        // already shown.
        val fragmentName = childFragment.javaClass.simpleName
        if (currentFragmentName == fragmentName) {
            return
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.payment_container, childFragment)
            .commit()
        currentFragmentName = fragmentName
    }

    private fun onStateChanged(state: PaymentState) {
        render(state)
    }

    private fun onCompleted(state: PaymentState.Completed) {
        controller.success(toResult(state.payment))
    }

    private fun onInvalid() {
        controller.finish()
    }

    private fun showContent() {
        showChildFragment(createContentFragment())
    }

    private fun render(state: PaymentState) {
        when (state) {
            is PaymentState.Initial -> {}
            is PaymentState.Selection -> showContent()
            is PaymentState.Failed -> onFailed(state)
            is PaymentState.Completed -> onCompleted(state)
            is PaymentState.Invalid -> onInvalid()
            is PaymentState.Loading -> {}
        }
    }

    val checkout: QrcCheckout
        get() = paymentAction.checkout

    val paymentReference: String?
        get() = paymentAction.paymentReference

    abstract fun createContentFragment(): PaymentContentFragment

    /**
     * A QrcPaymentImpl is copied with the payment reference, or with an empty string when there is
     * none; other payment types pass through unchanged.
     */
    open fun toResult(payment: QrcPayment): TorlatroResult = QrcPaymentResult.Completed(
        when (payment) {
            is QrcPaymentImpl -> QrcPaymentCopier.copyWithValue(payment, paymentReference ?: "")
            else -> payment
        }
    )

    /**
     * Cancellation by the buyer or the merchant becomes a plain cancelled result; every other
     * reason becomes a failure with a mapped reason.
     */
    open fun toErrorResult(reason: QrcCancelReason): TorlatroResult = when (reason) {
        QrcCancelReason.CancelledByBuyer -> TorlatroResult.Cancelled.CANCELLED
        QrcCancelReason.CancelledByMerchant -> TorlatroResult.Cancelled.CANCELLED
        else -> QrcPaymentResult.Failed(PayPalQrcPaymentFailureReasonMapper.toPayPalFailureReason(reason))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dojo_info_layout, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed through the view lifecycle, so the observer is removed when the view is
        // destroyed; it is attached before start is called.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
        viewModel.start()

        // Registered enabled, so back presses are passed to the view model.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true) {
            viewModel.onBackPressed()
        }
    }
}
