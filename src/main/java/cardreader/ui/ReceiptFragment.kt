/*
 * Offers the installment plans for a payment as a list under a collapsing toolbar and reports the
 * chosen InstallmentOption back through handleAction. When the installments event arrives,
 * onInstallments compares the distinct plans and counts in it and picks one of three builders,
 * which turn the options into header, single-payment and installment rows. ReceiptAdapter lays
 * these rows out on a two-column grid, with each item subclass carrying a view type that sets both
 * its layout and its span. The enter transition is postponed in onCreate and released once the
 * list is filled, or after one second. onViewCreated sizes the toolbar from a resource proportion
 * and hides its header as the app bar collapses.
 */
package cardreader.ui

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cardpayment.AccountType
import app.cardpayment.InstallmentOption
import app.cardpayment.PaymentTransaction
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import cardreader.feature.ColorIds
import cardreader.feature.FloatRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmountParts
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class ReceiptFragment() : PaymentFragment2() {

    private lateinit var list: RecyclerView
    private lateinit var totalAmount: OttoTotalAmountComponent

    override fun onInstallments(state: PaymentEventState.InstallmentPlansEvent) {
        // Example: options (Debit,1), (Credit,1), (Credit,3), (Credit,6) give two distinct plans
        // and three distinct counts, so buildItemsWithLines is chosen.
        val hasMultiplePlans = state.installmentPlans.map { it.plan }.distinct().size > 1
        val hasMultipleCounts = state.installmentPlans.map { it.count }.distinct().size > 1
        val viewItems = when {
            hasMultiplePlans && hasMultipleCounts -> buildItemsWithLines(state.paymentTransaction, state.installmentPlans)
            !hasMultiplePlans && hasMultipleCounts -> buildItemsWithQuantities(state.paymentTransaction, state.installmentPlans)
            // One plan with one count, or an empty list, matches no branch and reaches the
            // AssertionError.
            hasMultiplePlans && !hasMultipleCounts -> buildPlainItems(state.installmentPlans)
            else -> throw AssertionError("Not supported state")
        }

        totalAmount.setOttoAmount(formatAmountParts(state.paymentTransaction.currency, state.paymentTransaction.amount))

        // Clicking any option row sends that option back as the selected installment.
        val adapter = ReceiptAdapter(requireContext(), viewItems) {
            handleAction(PaymentAction.SelectInstallmentAction(it))
        }
        list.layoutManager = adapter.layoutManager
        list.adapter = adapter
        // Releases the enter transition postponed in onCreate now that the rows exist.
        startPostponedEnterTransition()
    }

    /**
     * Used when all options share one count; first throws NoSuchElementException if the list lacks
     * a Debit or a Credit option.
     */
    private fun buildPlainItems(installments: List<InstallmentOption>): List<ReceiptAdapter.ReceiptItem> {
        return mutableListOf<ReceiptAdapter.ReceiptItem>().apply {
            add(ReceiptAdapter.ReceiptItem.HeaderItem(getString(StringIds.singlePayment)))
            add(ReceiptAdapter.ReceiptItem.TransactionItem(installments.first { it.plan == AccountType.Debit }, getString(StringIds.debit)))
            add(ReceiptAdapter.ReceiptItem.TransactionItem(installments.first { it.plan == AccountType.Credit }, getString(StringIds.credit)))
        }
    }

    /**
     * Single Debit and Credit rows use the count-1 options, followed by a grid of every option
     * with a count above 1; each first call throws if its count-1 option is missing.
     */
    private fun buildItemsWithLines(transaction: PaymentTransaction, installments: List<InstallmentOption>): List<ReceiptAdapter.ReceiptItem> =
            mutableListOf<ReceiptAdapter.ReceiptItem>().apply {
                add(ReceiptAdapter.ReceiptItem.HeaderItem(getString(StringIds.singlePayment)))
                add(ReceiptAdapter.ReceiptItem.TransactionItem(installments.first { it.plan == AccountType.Debit && it.count == 1 }, getString(StringIds.debit)))
                add(ReceiptAdapter.ReceiptItem.TransactionItem(installments.first { it.plan == AccountType.Credit && it.count == 1 }, getString(StringIds.credit)))
                add(ReceiptAdapter.ReceiptItem.HeaderItem(getString(StringIds.installments)))
                installments
                        .filter { it.count > 1 }
                        .map { option ->
                            transaction to option
                        }
                        .map { (transaction, option) ->
                            val amount = formatAmount(transaction.currency, transaction.amount / option.count)
                            // The per-installment amount is the total divided by the count, e.g.
                            // 1200 over 3 formats 400, shown as "3 x 400".
                            val quantityPrefix = "${option.count} x "
                            val text = "$quantityPrefix$amount"
                            SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)).apply {
                                // The span starts after the prefix, e.g. "3 x " has length 4, so
                                // only the amount is coloured; the indices are measured on the raw
                                // text and so match only while fromHtml keeps its length.
                                setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), ColorIds.installmentAmount)), quantityPrefix.length, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }.let { it to option }
                        }
                        .map { (text, option) ->
                            ReceiptAdapter.ReceiptItem.ProductItem(option, text, TextView.BufferType.SPANNABLE)
                        }
                        .also { addAll(it) }
            }

    /**
     * Used when there is a single plan; the first count-1 option becomes the full-width
     * single-payment row, and first throws if there is none.
     */
    private fun buildItemsWithQuantities(transaction: PaymentTransaction, installments: List<InstallmentOption>): List<ReceiptAdapter.ReceiptItem> =
            mutableListOf<ReceiptAdapter.ReceiptItem>().apply {
                installments.first { it.count == 1 }
                        .run {
                            add(ReceiptAdapter.ReceiptItem.TransactionItem(this, getString(StringIds.singlePayment)))
                        }

                add(ReceiptAdapter.ReceiptItem.HeaderItem(getString(StringIds.installments)))
                // Same row building as in buildItemsWithLines, but here every option shares one
                // plan.
                installments
                        .filter { it.count > 1 }
                        .map { option ->
                            transaction to option
                        }
                        .map { (transaction, option) ->
                            val amount = formatAmount(transaction.currency, transaction.amount / option.count)
                            val quantityPrefix = "${option.count} x "
                            val text = "$quantityPrefix$amount"
                            SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)).apply {
                                setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), ColorIds.installmentAmount)), quantityPrefix.length, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            }.let { it to option }
                        }
                        .map { (text, option) ->
                            ReceiptAdapter.ReceiptItem.ProductItem(option, text, TextView.BufferType.SPANNABLE)
                        }
                        .also { addAll(it) }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(LayoutIds.receiptFragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list = view.findViewById(ViewIds.list)
        totalAmount = view.findViewById(ViewIds.totalAmount)

        // Reads a float resource, resolving references, that gives the share of the screen height
        // the collapsing toolbar takes.
        val collapsingProportion = TypedValue().apply { requireContext().resources.getValue(FloatRes.collapsingProportion, this, true) }.float
        val toolbarHeader : TextView = view.findViewById(ViewIds.toolbarHeader)
        val appBar : AppBarLayout = view.findViewById(ViewIds.appBar)
        val collapsingToolbar : CollapsingToolbarLayout = view.findViewById(ViewIds.collapsingToolbar)
        val closeButton : View = view.findViewById(ViewIds.closeButton)

        fun updateToolbarHeaderVisibility(offset: Int) {
            // verticalOffset runs from 0 down to minus the total scroll range, so the difference
            // is the height still expanded. Example: range 400, offset -350 leaves 50, and with a
            // 48 px close button the limit is 60, so the header is hidden.
            toolbarHeader.visibility = if (appBar.totalScrollRange - abs(offset.toFloat()) < closeButton.height * 1.25f) View.INVISIBLE
            else View.VISIBLE
        }

        fun updateToolbarHeight() {
            val params = collapsingToolbar.layoutParams
            // Example: a 1600 px tall view with proportion 0.4 gives a 640 px toolbar.
            params.height = (view.height * collapsingProportion).toInt()
            collapsingToolbar.layoutParams = params

            collapsingToolbar.requestLayout()
        }

        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            updateToolbarHeaderVisibility(verticalOffset)
        })

        closeButton.setOnClickListener { handleAction(PaymentAction.CancelAction) }

        // Posted so it runs after layout, when view.height is measured rather than 0.
        view.post {
            updateToolbarHeight()
        }
    }

    /**
     * The layout manager is created with the adapter and must be installed together with it, as
     * onInstallments does.
     */
    class ReceiptAdapter(
            val context: Context,
            val items: List<ReceiptItem>,
            val onItemClick: (InstallmentOption) -> Unit
    ) : RecyclerView.Adapter<ReceiptAdapter.TextViewHolder>() {
        // Headers and single options span the full width, installment options take one column
        val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Calls this adapter's getItemViewType, so spans follow the viewType carried by
                // each item.
                override fun getSpanSize(position: Int): Int = when (val viewType = getItemViewType(position)) {
                    0, 2 -> 2
                    1 -> 1
                    else -> throw AssertionError("Unknown viewType $viewType")
                }
            }
        }

        override fun getItemViewType(position: Int): Int = items[position].viewType

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextViewHolder = TextViewHolder(
                View.inflate(
                        context,
                        when (viewType) {
                            // Types 0 and 1 share one layout and differ only in span.
                            0 -> LayoutIds.installmentOptionItem
                            1 -> LayoutIds.installmentOptionItem
                            2 -> LayoutIds.installmentHeaderItem
                            else -> throw AssertionError("Unknown viewType $viewType")
                        },
                        null
                )
        )

        override fun onBindViewHolder(holder: TextViewHolder, position: Int) {
            // Header rows get no click listener; their separate view type keeps their holders
            // apart from clickable rows.
            when (val item = items[position]) {
                is ReceiptItem.TransactionItem -> holder.textView.bindText(item.text, item.bufferType, item.transaction)
                is ReceiptItem.ProductItem -> holder.textView.bindText(item.text, item.bufferType, item.transaction)
                is ReceiptItem.HeaderItem -> holder.textView.setText(item.text, item.bufferType)
            }
        }

        inline fun TextView.bindText(text: CharSequence, bufferType: TextView.BufferType, transaction: InstallmentOption) {
            // The listener is replaced on each bind, so a recycled holder always reports the
            // option it currently shows.
            setOnClickListener { onItemClick(transaction) }
            setText(text, bufferType)
        }

        /**
         * The viewType values 0, 1 and 2 must stay in step with the span lookup and
         * onCreateViewHolder, which throw on any other value.
         */
        sealed class ReceiptItem(val viewType: Int) {
            class TransactionItem(val transaction: InstallmentOption, val text: CharSequence, val bufferType: TextView.BufferType = TextView.BufferType.NORMAL) : ReceiptItem(0)
            class ProductItem(val transaction: InstallmentOption, val text: CharSequence, val bufferType: TextView.BufferType) : ReceiptItem(1)
            class HeaderItem(val text: CharSequence, val bufferType: TextView.BufferType = TextView.BufferType.NORMAL) : ReceiptItem(2)
        }

        class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Both item layouts must contain ViewIds.itemText, as every holder looks it up.
             */
            val textView: TextView = itemView.findViewById(ViewIds.itemText)
        }
    }

    /**
     * Lets the bare class name act as a () -> ReceiptFragment factory.
     */
    companion object : () -> ReceiptFragment {
        override fun invoke(): ReceiptFragment = ReceiptFragment()
    }
}
