package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import gj.RefundLayoutIds
import gj.RefundViewIds
import java.math.BigDecimal

/**
 * The payment to refund was found: shows how much goes back and asks the merchant to go ahead.
 */
class ReadyFragment : Fragment() {
    private val viewModel by activityViewModels<QrcRefundViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(RefundLayoutIds.refundReady, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val payment = (viewModel.state.value as? QrcRefundViewModel.State.Ready)?.payment
        val amount = (viewModel.request.refundType as? com.torlatro.sdk.feature.qrc.refund.RefundType.Partial)?.amount ?: payment?.amount
        view.findViewById<TextView>(RefundViewIds.refundAmount).text = amount?.let { BigDecimal.valueOf(it, 2).toPlainString() }
        view.findViewById<View>(RefundViewIds.refundConfirm).setOnClickListener { viewModel.onRefundRequested(requireActivity()) }
    }
}
