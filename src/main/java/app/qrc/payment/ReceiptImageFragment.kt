/*
 * QR code screen that reacts to the shared payment state. A starting state triggers
 * startTransition, an in-progress state triggers postAmountRender, and every other state is
 * ignored. The QR image itself is produced by the view model from the state's message.
 */
package app.qrc.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentState
import app.ui.feedback.Position

class ReceiptImageFragment : QrCodeFragment()
{
    private fun onPaymentState(
        fragment: ReceiptImageFragment,
        state: QrcPaymentState)
    {
        when (state)
        {
            is QrcPaymentState.StartingState ->
                fragment.startTransition()
            is QrcPaymentState.InProgressState ->
                fragment.postAmountRender(state)
            else -> {}
        }
    }

    private val resultObserver = Observer<QrcPaymentState>
    {
        onPaymentState(this, it)
    }

    override val subtitleContent: Position = ReceiptImageConfigs.create()

    override fun layoutQrCode(state: QrcPaymentState.InProgressState, size: Int)
    {
        // Creates a new bitmap from state.message on each call. The size requested by the base
        // layout is passed through unchanged.
        qrCodeView.setImageBitmap(viewModel.createQrBitmap(state.message, size))
    }

    private val viewModel by activityViewModels<QrcPaymentViewModel>()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, resultObserver)
    }
}
