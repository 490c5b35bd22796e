package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.feedback.ScreenConfig
import qrc.R

/**
 * Shows where the payment stands once the buyer has scanned the code.
 */
abstract class PaymentStatusFragment : Fragment() {

    abstract val statusTexts: ScreenConfig

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_status, container, false)

    fun render(state: QrcPaymentState) {
        val text = view?.findViewById<TextView>(R.id.qrc_status_text) ?: return
        when (state) {
            is QrcPaymentState.ScannedState -> text.setText(statusTexts.scannedTitle)
            is QrcPaymentState.AuthorizingState -> text.setText(statusTexts.authorizingTitle)
            else -> Unit
        }
    }
}
