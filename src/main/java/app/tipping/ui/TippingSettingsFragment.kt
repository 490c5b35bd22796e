/*
 * Shows the tipping settings screen. It draws the shared view model's state into a toolbar, a
 * progress bar, two switches and a pair of style radio buttons. Each change the user makes is sent
 * back to that view model as an intent. State comes in only through the observed LiveData and goes
 * out only through dispatch calls made from the click and checked-change listeners. The fragment
 * must be created with a non-null URI, because onViewCreated throws without one; the read-more
 * link opens that URI.
 */
package app.tipping.ui

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import analytics.Analytics

import navigation.BaseFragment

import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent

import cardreader.feature.ColorIds
import cardreader.feature.ColorRes
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds

import gratuity.AmountTiming

import terminal.tipping.TippingSettingsViewModel
import terminal.tipping.TippingSettingsViewModel.ViewState

class TippingSettingsFragment : BaseFragment() {

    companion object {
        private const val ARG_MARKET_DATA_URI = "TippingSettings.MarketData.Uri"

        /**
         * Stores the URI under the argument key. Passing null stores null, so the failure shows up
         * later as an IllegalArgumentException in onViewCreated rather than here.
         */
        fun newInstance(marketDataUri: String?): Fragment =
            TippingSettingsFragment().apply { arguments = Bundle().apply { putString(ARG_MARKET_DATA_URI, marketDataUri) } }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var progress: ProgressBar
    private lateinit var tippingSwitch: SwitchComponent
    private lateinit var refundTippingSwitch: SwitchComponent
    private lateinit var refundTippingContainer: Group
    private lateinit var tippingStylesGroup: RadiobuttonGroupComponent
    private lateinit var tippingStyleAmount: RadiobuttonComponent
    private lateinit var tippingStylePercentage: RadiobuttonComponent
    private lateinit var readMore: View
    private lateinit var title: View
    private lateinit var subtitle: View
    /**
     * Scoped to the activity, so every fragment of that activity asking for this view model gets
     * the same instance, and its state outlives this fragment's view.
     */
    private val viewModel: TippingSettingsViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Assigned in onViewCreated from the arguments and read only by openMarketData.
     */
    private lateinit var marketData: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.fragmentTippingSettings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(ViewIds.toolbar)
        toolbar.setTitle(StringIds.tippingSettingsTitle)
        toolbar.setNavigationIcon(ColorRes.toolbarIcon)
        with(toolbar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // mutate gives this toolbar its own drawable state, so the tint does not recolor
                // other holders of the same icon. API 29 and up use BlendModeColorFilter; older
                // versions use the deprecated PorterDuff overload with the same SRC_IN mode.
                navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(requireContext().getColor(ColorIds.iconTint), BlendMode.SRC_IN)
            } else {
                @Suppress("DEPRECATION")
                navigationIcon?.mutate()?.setColorFilter(ContextCompat.getColor(requireContext(), ColorIds.iconTint), PorterDuff.Mode.SRC_IN)
            }

            setNavigationOnClickListener { onNavigateBack(it) }
        }

        // Fails fast when the argument is absent or null, as happens with newInstance(null).
        marketData = arguments?.getString(ARG_MARKET_DATA_URI) ?: throw IllegalArgumentException("Unknown market data URI")
        progress = view.findViewById(ViewIds.progress)
        tippingSwitch = view.findViewById(ViewIds.tippingSwitch)
        refundTippingSwitch = view.findViewById(ViewIds.refundTippingSwitch)
        refundTippingContainer = view.findViewById(ViewIds.refundTippingContainer)
        tippingStylesGroup = view.findViewById(ViewIds.tippingStylesGroup)
        tippingStyleAmount = view.findViewById(ViewIds.tippingStyleAmount)
        tippingStylePercentage = view.findViewById(ViewIds.tippingStylePercentage)
        readMore = view.findViewById(ViewIds.readMore)
        title = view.findViewById(ViewIds.title)
        subtitle = view.findViewById(ViewIds.subtitle)

        // Bound to the view lifecycle, so updates stop once the view is destroyed and the lateinit
        // views are not touched afterwards.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is ViewState.Available -> {
                    progress.visibility = View.GONE
                    title.visibility = View.VISIBLE
                    subtitle.visibility = View.VISIBLE
                    tippingSwitch.visibility = View.VISIBLE
                    // The refund row appears only when the state reports refund tipping as
                    // available.
                    refundTippingContainer.visibility = if (state.isRefundTippingAvailable) View.VISIBLE else View.GONE
                    tippingStylesGroup.visibility = View.VISIBLE
                    readMore.visibility = View.VISIBLE

                    // Runs after the visibility settings above, so its decision about the style
                    // group wins: with one style or none, the group ends up hidden again.
                    updateTipping(state)
                }

                ViewState.Loading -> {
                    progress.visibility = View.VISIBLE
                    title.visibility = View.GONE
                    subtitle.visibility = View.GONE
                    tippingSwitch.visibility = View.GONE
                    refundTippingContainer.visibility = View.GONE
                    tippingStylesGroup.visibility = View.GONE
                    readMore.visibility = View.GONE
                }

                // Idle and Unavailable change nothing, so the views keep whatever visibility the
                // last Loading or Available state left them with.
                ViewState.Idle -> {
                    // no-op
                }

                ViewState.Unavailable -> {
                    // no-op
                }
            }
        }

        readMore.setOnClickListener { openMarketData() }
        // Each switch or radio-button change is forwarded to the view model as an intent.
        tippingSwitch.addOnCheckedChangeListener { _, isChecked -> onTippingSwitchChanged(isChecked) }
        refundTippingSwitch.addOnCheckedChangeListener { _, isChecked -> onRefundSwitchChanged(isChecked) }
        tippingStyleAmount.addOnCheckedChangeListener { _, isChecked -> onAmountSelected(isChecked) }
        tippingStylePercentage.addOnCheckedChangeListener { _, isChecked -> onPercentageSelected(isChecked) }
    }

    /**
     * Copies both enabled flags into the switches, then shows the style choice only when at least
     * two styles exist. For example, a size of 2 shows both radio buttons, and they are enabled
     * only while tipping is on.
     */
    private fun updateTipping(state: ViewState.Available) {
        tippingSwitch.isChecked = state.isTippingEnabled
        refundTippingSwitch.isChecked = state.isRefundTippingEnabled

        when {
            state.availableStyles.size <= 1 -> {
                tippingStylesGroup.visibility = View.GONE
            }

            else -> {
                tippingStylesGroup.visibility = View.VISIBLE
                with(tippingStyleAmount) {
                    isEnabled = state.isTippingEnabled
                    setHintText(getString(StringIds.tippingStyleAmountLabel))
                }
                with(tippingStylePercentage) {
                    isEnabled = state.isTippingEnabled
                    setHintText(getString(StringIds.tippingStylePercentageLabel))
                }

                // Total-amount and custom-tip styles both check the amount button, and percentage
                // checks the percentage button. Null leaves both buttons as they were.
                when (state.activeStyle) {
                    is AmountTiming.TotalAmountGratuity, is AmountTiming.CustomTipSelection -> {
                        tippingStyleAmount.isChecked = true
                    }

                    is AmountTiming.PercentageGratuity -> {
                        tippingStylePercentage.isChecked = true
                    }

                    null -> Unit
                }
            }
        }
    }

    /**
     * Only a change to checked dispatches; an uncheck sends nothing.
     */
    private fun onAmountSelected(checked: Boolean) {
        if (checked) {
            viewModel.dispatch(TippingSettingsViewModel.Intent.ActiveStyleSelected)
        }
    }

    /**
     * Checking the percentage button dispatches ActiveStyleDeselected, the counterpart of the
     * amount button's ActiveStyleSelected.
     */
    private fun onPercentageSelected(checked: Boolean) {
        if (checked) {
            viewModel.dispatch(TippingSettingsViewModel.Intent.ActiveStyleDeselected)
        }
    }

    /**
     * Hands navigation to the activity's back handling; the clicked view is not used.
     */
    private fun onNavigateBack(view: View) {
        requireActivity().onBackPressed()
    }

    private fun openMarketData() {
        // Records the click together with the tipping switch's current checked state, then opens
        // the URI with ACTION_VIEW as a new task.
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ClickedReadMore(tippingSwitch.isChecked))
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketData)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
    }

    private fun onTippingSwitchChanged(isChecked: Boolean) {
        // Maps the switch position to TippingEnabled or TippingDisabled.
        val intent = if (isChecked) TippingSettingsViewModel.Intent.TippingEnabled else TippingSettingsViewModel.Intent.TippingDisabled
        viewModel.dispatch(intent)
    }

    private fun onRefundSwitchChanged(isChecked: Boolean) {
        // Maps the refund switch position to RefundTippingEnabled or RefundTippingDisabled.
        val intent = if (isChecked) TippingSettingsViewModel.Intent.RefundTippingEnabled else TippingSettingsViewModel.Intent.RefundTippingDisabled
        viewModel.dispatch(intent)
    }
}
