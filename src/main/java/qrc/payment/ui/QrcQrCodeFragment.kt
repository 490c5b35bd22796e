/*
 * Shows the payment QR code: the shared view model draws the bitmap, and its state stream drives
 * this screen's transitions.
 */
package qrc.payment.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.ui.feedback.Position
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState

class QrcQrCodeFragment : QrCodeFragment() {
    private val viewModel: QrcViewModel by activityViewModels()

    override val subtitleContent: Position = QrcInfoConfigProvider.create()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

    override fun layoutQrCode(state: QrcPaymentState.InProgressState, size: Int) {
        // The bitmap is rendered from the state's message at the size the base class asks for.
        qrCodeView.setImageBitmap(viewModel.renderQrCode(state.message, size))
    }

    /**
     * StartingState starts the transition and InProgressState posts the amount render; every other
     * state is ignored here.
     */
    private val stateObserver = Observer<QrcPaymentState> { state ->
        when (state) {
            is QrcPaymentState.StartingState -> startTransition()
            is QrcPaymentState.InProgressState -> postAmountRender(state)
            else -> Unit
        }
    }
}
