/*
 * Hosts the QR-code checkout: it builds the payment view model, renders every state that model
 * emits and hands system back presses to it. The view model lives in the activity's store, so the
 * child screens here that request an activity-scoped QrcViewModel get this same instance once it
 * exists.
 */
package qrc.payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState
import com.torlatro.sdk.feature.qrc.ui.payment.ToolbarFragment
import qrc.layouts.R

open class QrcCheckoutFragment : QrcPaymentFragment() {
    /**
     * The factory runs lazily on first access in onViewCreated, so paymentId, checkout and
     * paymentReference must already hold their values by then.
     */
    private val viewModel: QrcViewModel by viewModels(
        ownerProducer = { requireActivity() },
        factoryProducer = {
            QrcViewModel.QrcViewModelFactory(
                requireContext(),
                paymentId,
                checkout,
                paymentReference,
            )
        },
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_qrc_checkout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing before start() lets renderPayment receive whatever state start() produces
        // while the view is active.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
        viewModel.start()

        // Registered enabled, so back presses are handled by the view model.
        // It is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            true,
        ) {
            viewModel.onBackPressed()
        }
    }

    private val stateObserver = Observer<QrcPaymentState> { state ->
        renderPayment(state)
    }

    override fun createHostFragment(): ToolbarFragment = QrcRootFragment()
}
