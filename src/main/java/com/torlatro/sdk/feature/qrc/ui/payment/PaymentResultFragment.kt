/*
 * Abstract result screen that shows a title, an optional subtitle and a dismiss button for a QR
 * Code payment that ended in failure or cancellation. onCreateView inflates the layout and
 * onViewCreated binds the three lateinit views, so both must run before onStateChanged or
 * updateContent is called. A FailedState passes its QrcCancelReason to updateContent, which takes
 * the texts from the subclass's strings and then schedules an accessibility announcement of the
 * title.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import accessibility.AccessibilityUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.ui.feedback.ImageViewModel
import feedback.ResultStrings
import info.InfoLayoutIds
import info.InfoViewIds
import qrc.transaction.QrcCancelReason

/**
 * Base class for payment result fragments.
 */
abstract class PaymentResultFragment : Fragment() {

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var dismissBtn: Button

    /**
     * Scoped to the host activity, so its failed flag outlives this fragment and is shared with
     * every fragment of that activity.
     */
    private val viewModel: ImageViewModel by activityViewModels()

    /** @return strings shown on the result screen */
    abstract val strings: ResultStrings

    abstract fun onDismiss()

    /** Announces the title for accessibility once, after a short delay. */
    private fun scheduleTitleReveal() = titleText.postDelayed({
        // The flag is checked and then set, so the title is announced once. Later calls, such as a
        // second updateContent, return without announcing.
        if (viewModel.isFailed()) return@postDelayed
        viewModel.setFailed(true)

        AccessibilityUtils.focusTextAndAnnounce(titleText)
    }, 100)

    /**
     * Null states and non-failed states are ignored, and the current content stays as it is.
     */
    fun onStateChanged(state: QrcPaymentState?) {
        if (state is QrcPaymentState.FailedState) {
            updateContent(state.failure)
        }
    }

    /**
     * Updates the content of the layout based upon the failure reason.
     * @param reason reason of the failure
     */
    fun updateContent(reason: QrcCancelReason) {
        dismissBtn.setOnClickListener { onDismiss() }

        // CancelledByMerchant and CancelledByBuyer share one title, and any reason not listed gets
        // the generic error title.
        val title = when (reason) {
            is QrcCancelReason.CancelledByMerchant,
            is QrcCancelReason.CancelledByBuyer,
            -> strings.cancelledTitle()

            is QrcCancelReason.NetworkError -> strings.networkErrorTitle()
            is QrcCancelReason.ProductWithoutDescription -> strings.productWithoutDescriptionTitle()
            is QrcCancelReason.TimeoutReason -> strings.timeoutTitle()
            is QrcCancelReason.LocationFetchFailed -> strings.locationFetchFailedTitle()
            is QrcCancelReason.ActivationNotCompleted -> strings.activationNotCompletedTitle()
            else -> strings.genericErrorTitle()
        }

        val subtitle = when (reason) {
            is QrcCancelReason.CancelledByMerchant -> null
            is QrcCancelReason.CancelledByBuyer -> {
                strings.cancelledByBuyerSubtitle()
            }

            is QrcCancelReason.NetworkError -> strings.networkErrorSubtitle()
            is QrcCancelReason.ProductWithoutDescription -> strings.productWithoutDescriptionSubtitle()
            is QrcCancelReason.TimeoutReason -> strings.timeoutSubtitle()
            is QrcCancelReason.LocationFetchFailed -> null
            is QrcCancelReason.ActivationNotCompleted -> strings.activationNotCompletedSubtitle()
            else -> strings.genericErrorSubtitle()
        }

        titleText.visibility = View.VISIBLE
        titleText.setText(title)

        if (subtitle != null) {
            subTitleText.setText(subtitle)
            subTitleText.visibility = View.VISIBLE
            subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            // INVISIBLE keeps the subtitle's space in the layout, and marking the view not
            // important stops screen readers from reading old text. This branch runs for
            // CancelledByMerchant and LocationFetchFailed.
            subTitleText.visibility = View.INVISIBLE
            subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        scheduleTitleReveal()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        inflater.inflate(InfoLayoutIds.paymentResult, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(InfoViewIds.titleText)
        subTitleText = view.findViewById(InfoViewIds.subtitleText)
        dismissBtn = view.findViewById(InfoViewIds.dismissButton)

        dismissBtn.setText(strings.dismissButtonText())
        // getString resolves the same resource as the label, so the content description matches
        // the visible text.
        dismissBtn.contentDescription = getString(strings.dismissButtonText())
    }
}
