/*
 * Shows a card refund's details and lets the user confirm or cancel it, driven by the
 * activity-scoped RefundsViewModel. onStart hands the refund action and the feature's refunds to
 * the view model, and every state it emits passes through onStateChanged. That method updates the
 * screen, or for the completed and failed states sends a RefundResult to refundController. The
 * confirm button stays disabled until a WaitingConfirmationState fills in the amounts and info
 * rows. The isPending flag, rewritten after every state, decides whether back presses and the
 * toolbar's navigation button cancel the refund.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import errors.FeatureNotFoundException
import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.refunds.RefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.util.CardBrandMapper
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import nk.RefundsManager
import weltanex.WeltaNexViewModel
import weltanex.WeltaNexViewModel.WeltaNexState
import weltanex.WeltaNexViewModel.WeltaNexState.CompletedState
import weltanex.WeltaNexViewModel.WeltaNexState.FailedState
import weltanex.WeltaNexViewModel.WeltaNexState.RefundingState
import weltanex.WeltaNexViewModel.WeltaNexState.RetrievePaymentFailedState
import weltanex.WeltaNexViewModel.WeltaNexState.WaitingConfirmationState
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds

internal class RefundFragment : RefundsManager() {

    /**
     * Scoped to the activity, so the same view model instance outlives this fragment's view and is
     * shared with anything else in that activity that asks for it.
     */
    private val viewModel by activityViewModels<RefundsViewModel>()

    /**
     * Resolved on first use, which is onStart; an action of any other type fails there with
     * IllegalArgumentException.
     */
    private val cardRefund by lazy {
        refundController.action as? CardAction.CardRefund
            ?: throw IllegalArgumentException("The Action must be of type CardRefund")
    }

    /**
     * Turns a FeatureNotFoundException from refundController into IllegalArgumentException, so
     * both lazy properties fail with the same exception type.
     */
    private val feature by lazy {
        try {
            refundController.feature as CardReaderFeature
        } catch (e: FeatureNotFoundException) {
            throw IllegalArgumentException("The feature can't be found")
        }
    }

    private lateinit var taxDescTextView: TextView
    private lateinit var taxAmountTextView: TextView
    private lateinit var amountTextView: TextView
    private lateinit var amountDescTextView: TextView
    private lateinit var confirmRefundButton: Button
    private lateinit var dateInfoContainer: View
    private lateinit var cardInfoContainer: View
    private lateinit var receiptInfoContainer: View
    private lateinit var toolbar: Toolbar

    private var isPending = false // False while a refund is being processed; cancelling is then ignored
    /**
     * Kept as one field so the same observer instance is registered for the view's lifecycle in
     * onViewCreated.
     */
    private val stateObserver: Observer<WeltaNexState> = Observer(::onStateChanged)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(LayoutIds.fragment_refund, container, false)

    /**
     * Restarts the view model with this refund each time the fragment becomes visible, and onStop
     * sends StopAction to pair with it.
     */
    override fun onStart() {
        super.onStart()
        viewModel.start(cardRefund, feature.refunds)
    }

    override fun onStop() {
        super.onStop()
        viewModel.dispatch(WeltaNexViewModel.WeltaNexAction.StopAction)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lateinit views must be assigned before the state observer is registered below,
        // because every state handler writes to them.
        taxDescTextView = view.findViewById(ViewIds.tax_description)
        taxAmountTextView = view.findViewById(ViewIds.tax_amount)
        amountTextView = view.findViewById(ViewIds.amount)
        amountDescTextView = view.findViewById(ViewIds.amount_description)
        confirmRefundButton = view.findViewById(ViewIds.confirm_refund_button)
        dateInfoContainer = view.findViewById(ViewIds.date_info_container)
        cardInfoContainer = view.findViewById(ViewIds.card_info_container)
        receiptInfoContainer = view.findViewById(ViewIds.receipt_info_container)
        toolbar = view.findViewById(ViewIds.toolbar)

        showFetchingInfo()

        // Stays disabled until showRefundInfo runs, so a confirm cannot be sent before the refund
        // info has loaded.
        confirmRefundButton.isEnabled = false
        confirmRefundButton.setOnClickListener { onConfirmClick(it) }
        toolbar.setNavigationOnClickListener { onToolbarNavClick(it) }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed even
        // if the fragment lives on.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)

        // An enabled callback consumes the back press. While a refund is processing,
        // cancelPendingRefund does nothing, so back is swallowed rather than closing the screen.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
        ) { cancelPendingRefund() }
    }

    /**
     * The when branches run before isPending is updated, so handlers see the previous value.
     * States not listed leave the screen unchanged but still reset isPending.
     */
    private fun onStateChanged(state: WeltaNexState) {
        when (state) {
            is WaitingConfirmationState -> showRefundInfo(state.refundInfo)
            is RefundingState -> showProcessing()
            is FailedState -> onRefundFailed(state)
            is RetrievePaymentFailedState -> onRetrievePaymentFailed(state)
            is CompletedState -> onRefundSucceeded(state)
            else -> Unit
        }

        // Every state except RefundingState allows cancelling. Because the initial value is false,
        // back or navigation presses before the first state arrives are ignored.
        isPending = state !is RefundingState
    }

    /**
     * Null unless the refund is a CardReaderAction.Refund, and a null value hides the tax views in
     * bindAmounts.
     */
    private val CardAction.CardRefund.taxAmount
        get() = (this as? CardReaderAction.Refund)?.taxAmount

    /**
     * Same rule as taxAmount: null for other refund types, which hides the receipt row.
     */
    private val CardAction.CardRefund.receiptNumber
        get() = (this as? CardReaderAction.Refund)?.receiptNumber

    /*
     * User Actions
     */
    private fun onConfirmClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // The view model answers with RefundingState, which disables the button through
        // showProcessing.
        viewModel.dispatch(WeltaNexViewModel.WeltaNexAction.ConfirmAction())
    }

    private fun onToolbarNavClick(@Suppress("UNUSED_PARAMETER") v: View) {
        cancelPendingRefund()
    }

    private fun cancelPendingRefund() {
        // Only cancels when the latest state was not RefundingState.
        if (isPending) refundController.cancel()
    }

    private fun onRefundSucceeded(state: CompletedState) {
        Log.d("####", "Refund succeeded -> $state")
        Log.d("####", "Refund succeeded -> ${state.payload}")
        Log.d("####", "Refund succeeded -> ${state.refundInfo}")

        // Hands the completed payload to refundController, which ends the refund flow from this
        // screen's side.
        refundController.dispatch(RefundResult.Completed(state.payload))
    }

    private fun onRefundFailed(state: FailedState) {
        Log.d("####", "Error refund failed -> $state")
        Log.d("####", "Error refund failed -> ${state.failureReason}")
        Log.d("####", "Error refund failed -> ${state.refundInfo}")
        refundController.dispatch(RefundResult.Failed(state.failureReason))
    }

    private fun onRetrievePaymentFailed(state: RetrievePaymentFailedState) {
        // Maps each payment-retrieval failure to the refund failure of the same name, keeping its
        // description. A lookup that never reached the refund step is then reported to the caller
        // as an ordinary RefundResult.Failed.
        val failureReason = when (val failure = state.retrieveFailureReason) {
            is RetrieveCardPaymentFailureReason.NetworkError ->
                RefundFailureReason.NetworkError(failure.description)
            is RetrieveCardPaymentFailureReason.NotAuthorized ->
                RefundFailureReason.NotAuthorized(failure.description)
            is RetrieveCardPaymentFailureReason.NotFound ->
                RefundFailureReason.NotFound(failure.description)
            is RetrieveCardPaymentFailureReason.TechnicalError ->
                RefundFailureReason.TechnicalError(failure.description)
        }

        refundController.dispatch(RefundResult.Failed(failureReason))
    }

    /*
     * View Updates
     */

    /**
     * Enables the confirm button and shows the refund info.
     *
     * Called when the [viewModel] reaches [WeltaNexState.WaitingConfirmationState].
     */
    private fun showRefundInfo(info: RefundInfo) {
        // The tax amount comes from the action rather than from the retrieved RefundInfo.
        bindAmounts(
            currency = info.cardPayment.currency,
            finalAmount = info.amount,
            originalAmount = info.cardPayment.amount,
            taxAmount = cardRefund.taxAmount,
        )
        bindInfoRows(
            timestamp = info.cardPayment.createdAt,
            lastFour = info.cardPayment.lastFour,
            cardScheme = info.cardPayment.cardScheme,
            receiptNumber = cardRefund.receiptNumber,
        )

        // Replaces any refunding label from an earlier RefundingState and re-enables confirming.
        confirmRefundButton.setText(StringIds.refund_approve_button)
        confirmRefundButton.isEnabled = true
    }

    /**
     * Shown when the view is created, until the refund info is available.
     */
    @SuppressLint("SetTextI18n")
    private fun showFetchingInfo() {
        // Overwritten by bindAmounts once showRefundInfo runs.
        amountDescTextView.text = "Fetching transaction information"
    }

    /**
     * Disables the confirm button and shows the refunding text on it.
     *
     * Called when the [viewModel] reaches [WeltaNexState.RefundingState].
     */
    private fun showProcessing() {
        confirmRefundButton.setText(StringIds.refund_refunding_button)
        // Re-enabled only by a later WaitingConfirmationState.
        confirmRefundButton.isEnabled = false
    }

    /**
     * Each row is shown only when its value is non-null and hidden otherwise. A null cardScheme
     * still shows the card row, with a null content description on the brand image.
     */
    private fun bindInfoRows(
        timestamp: Date?,
        lastFour: String?,
        cardScheme: String?,
        receiptNumber: String?,
    ) {
        val theme = requireActivity().theme

        if (timestamp != null) {
            // Long date with short time in the default locale and time zone.
            val dateFormat =
                DateFormat.getDateTimeInstance(
                    DateFormat.LONG,
                    DateFormat.SHORT,
                )
            val icon = VectorDrawableCompat.create(
                resources,
                ColorRes.ic_date,
                theme,
            )
            val title = getString(StringIds.refund_date_title)
            val subtitle = dateFormat.format(timestamp)
            bindInfoRow(dateInfoContainer, icon, null, title, subtitle)
        } else {
            dateInfoContainer.visibility = View.GONE
        }

        if (lastFour != null) {
            val icon = VectorDrawableCompat.create(
                resources,
                ColorRes.ic_card,
                theme,
            )
            // The card row carries two images: the generic card icon and a brand logo picked by
            // CardBrandMapper from the scheme, with the scheme text as its accessibility
            // description.
            val cardDrawableWithDescription =
                DrawableWithDescription(
                    contentDescription = cardScheme,
                    icon = VectorDrawableCompat.create(
                        resources,
                        CardBrandMapper.toCardBrand(cardScheme),
                        theme,
                    ),
                )
            val title = getString(StringIds.refund_card_title)
            // Four bullet characters before the last four digits, so "4242" becomes "•••• 4242".
            val subtitle = "\u2022\u2022\u2022\u2022 $lastFour"
            bindInfoRow(cardInfoContainer, icon, cardDrawableWithDescription, title, subtitle)
        } else {
            cardInfoContainer.visibility = View.GONE
        }

        if (receiptNumber != null) {
            val icon = VectorDrawableCompat.create(
                resources,
                ColorRes.ic_receipt,
                theme,
            )
            val title = getString(StringIds.refund_receipt_title)
            bindInfoRow(receiptInfoContainer, icon, null, title, receiptNumber)
        } else {
            receiptInfoContainer.visibility = View.GONE
        }
    }

    /**
     * Looks children up inside the given container, so the date, card and receipt containers must
     * all use the same child view IDs. It sets the container VISIBLE, which restores a row hidden
     * by an earlier null value.
     */
    private fun bindInfoRow(
        view: View,
        iconDrawable: Drawable?,
        descriptionImage: DrawableWithDescription?,
        title: String?,
        subtitle: String?,
    ) {
        val iconImageView = view.findViewById<ImageView>(ViewIds.info_row_icon)
        val infoImageView = view.findViewById<ImageView>(ViewIds.info_row_image)
        val infoRowTitleTextView = view.findViewById<TextView>(ViewIds.info_row_title)
        val infoRowSubtitleTextView = view.findViewById<TextView>(ViewIds.info_row_subtitle)

        view.visibility = View.VISIBLE
        infoRowTitleTextView.text = title
        infoRowSubtitleTextView.text = subtitle
        iconImageView.setImageDrawable(iconDrawable)
        infoImageView.setImageDrawable(descriptionImage?.icon)
        infoImageView.contentDescription = descriptionImage?.contentDescription
        // The second image is hidden whenever no DrawableWithDescription is given; the date and
        // receipt rows pass null for it.
        infoImageView.visibility = if (descriptionImage == null) View.GONE else View.VISIBLE
    }

    private fun bindAmounts(
        currency: Currency,
        finalAmount: Long,
        originalAmount: Long,
        taxAmount: Long?,
    ) {
        // Both amounts are formatted with the retrieved payment's currency; the tax amount uses
        // the same currency.
        val finalAmountStr = formatAmount(currency, finalAmount)
        val originalAmountStr = formatAmount(currency, originalAmount)

        amountTextView.text = finalAmountStr
        // The string resource holds two %@ placeholders. The first gets the refund amount and any
        // remaining ones get the original amount, both in bold. For example, "Refund %@ of %@"
        // with 5.00 and 20.00 becomes "Refund <b>5.00</b> of <b>20.00</b>" before HTML parsing.
        amountDescTextView.text =
            HtmlCompat.fromHtml(
                getString(StringIds.refund_amount_description)
                    .replaceFirst("%@", "<b>$finalAmountStr</b>")
                    .replace("%@", "<b>$originalAmountStr</b>"),
                HtmlCompat.FROM_HTML_MODE_COMPACT,
            )

        // The tax label and value are shown or hidden together, so neither appears without the
        // other.
        if (taxAmount != null) {
            taxAmountTextView.text = formatAmount(currency, taxAmount)
            taxAmountTextView.visibility = View.VISIBLE
            taxDescTextView.visibility = View.VISIBLE
        } else {
            taxAmountTextView.visibility = View.GONE
            taxDescTextView.visibility = View.GONE
        }
    }

    data class DrawableWithDescription(
        @JvmField val contentDescription: String?,
        @JvmField val icon: Drawable?,
    )

    companion object
}
