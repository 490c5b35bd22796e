package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.feedback.Position
import qrc.R
import java.math.BigDecimal
import java.text.NumberFormat

/**
 * Shows the amount and the QR code the buyer scans; [subtitleContent] is the text under it.
 */
abstract class QrCodeFragment : Fragment() {

    lateinit var qrCodeView: ImageView
    private lateinit var amountText: TextView
    private lateinit var progress: View

    abstract val subtitleContent: Position

    abstract fun layoutQrCode(state: QrcPaymentState.InProgressState, size: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        qrCodeView = view.findViewById(R.id.qrc_code_image)
        amountText = view.findViewById(R.id.qrc_code_amount)
        progress = view.findViewById(R.id.qrc_code_progress)
        view.findViewById<TextView>(R.id.qrc_code_subtitle).setText(subtitleContent.index)
    }

    /** Waiting for the code: the spinner shows in its place. */
    fun startTransition() {
        qrCodeView.visibility = View.INVISIBLE
        progress.visibility = View.VISIBLE
    }

    /** Draws the state's code once the view is laid out, at the size it got. */
    fun postAmountRender(state: QrcPaymentState.InProgressState) {
        val format = NumberFormat.getCurrencyInstance().apply { currency = state.card.currency }
        amountText.text = format.format(BigDecimal.valueOf(state.card.checkout.amount, state.card.currency.defaultFractionDigits))
        qrCodeView.post {
            if (view == null) return@post
            val size = qrCodeView.width.takeIf { it > 0 } ?: resources.getDimensionPixelSize(R.dimen.qrc_code_size)
            layoutQrCode(state, size)
            progress.visibility = View.GONE
            qrCodeView.visibility = View.VISIBLE
        }
    }
}
