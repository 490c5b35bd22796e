/*
 * Status screen that takes its texts from QrcConfigProvider and passes every state from the shared
 * view model to the base render method.
 */
package qrc.payment.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.ui.feedback.ScreenConfig
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentStatusFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState

class QrcStatusFragment : PaymentStatusFragment() {
    private val viewModel: QrcViewModel by activityViewModels()

    override val statusTexts: ScreenConfig = QrcConfigProvider.create()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so observation stops when the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

    private val stateObserver = Observer<QrcPaymentState> { state ->
        render(state)
    }
}
