/*
 * Shows the tip total being offered, with yes and no buttons, in an Otto or a non-Otto theme.
 * Button and toolbar taps become actions sent to the activity-scoped TippingViewModel. The total
 * is drawn from the observed state, and only while that state is OfferTipping. No tip amount is
 * kept in the fragment itself.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.TippingState
import app.ui.ext.setVisible
import amountformat.AmountFormatter
import res.R
import util.getColor
import util.showAsOtto
import java.util.Locale

internal class TipAmountFragment : Fragment() {
    /**
     * activityViewModels gives every fragment of the host activity the same instance, so actions
     * sent here and the state observed here are shared with the other tipping screens.
     */
    private val viewModel by activityViewModels<TippingViewModel>()

    private lateinit var toolbar: Toolbar
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var presentationArea: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.tipping_choose_tip_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        totalAmountComponent = view.findViewById(R.id.total)
        presentationArea = view.findViewById(R.id.presentation_area)

        // The presentation area appears only when the theme is not an Otto theme.
        presentationArea.setVisible(!requireContext().theme.showAsOtto())


        toolbar.setNavigationOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.CancelAction)
        }

        // Under an Otto theme the toolbar sits on the primary color, so the back icon is tinted
        // with colorOnPrimary; other themes keep the icon's own tint.
        if (requireContext().theme.showAsOtto()) {
            val colorOnPrimary = requireContext().theme.getColor(R.attr.colorOnPrimary, 0)
            toolbar.navigationIcon?.setTint(colorOnPrimary)
        }

        view.findViewById<Button>(R.id.yes_button).setOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.AcceptTippingOffer)
        }

        view.findViewById<Button>(R.id.no_button).setOnClickListener {
            viewModel.dispatch(TippingViewModel.TippingAction.DeclineTippingOffer)
        }

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // is added again when the view is recreated. States other than OfferTipping leave the last
        // shown total as it is.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is TippingState.OfferTipping) {
                showTotalAmount(state)
            }
        }
    }

    private fun showTotalAmount(state: TippingState.OfferTipping) {
        // A new formatter is built on each call from the state's currency and the device's current
        // default locale, so a locale change shows on the next emission.
        totalAmountComponent.setOttoAmount(
            AmountFormatter.Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
                .build()
                .formatParts(state.total)
        )

    }

    companion object {
        fun create(): TipAmountFragment = TipAmountFragment()
    }
}
