/*
 * Shows a failed payment. onError fills the title, message and icon from the failed transaction,
 * then starts the enter transition that onCreate postponed. The views are looked up in
 * onViewCreated, so onError must not run before that. The companion builds instances as a
 * no-argument factory, which the screen mapper pairs with the failed state.
 */
package cardreader.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.payment3.CardReaderPayment.PaymentEventState
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.ThemeAttrs
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.CurrencyFormatKt.formatAmount
import theming.ThemeAttrResolver
import kotlin.jvm.functions.Function0
import java.util.concurrent.TimeUnit

class ErrorFragment : PaymentFragment2() {

    /**
     * These four views are set in onViewCreated, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var errorViewGradient: ImageView
    private lateinit var errorIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits until onError starts it, or for one second if no error
        // arrives first.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            LayoutIds.fragmentError,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        errorTitle = view.findViewById(ViewIds.errorTitle)
        errorMessage = view.findViewById(ViewIds.errorMessage)
        errorViewGradient = view.findViewById(ViewIds.errorGradient)
        errorIcon = view.findViewById(ViewIds.errorIcon)
        val closeApplicationButton: Button = view.findViewById(ViewIds.errorCloseButton)

        closeApplicationButton.setOnClickListener {
            val activity = requireActivity()
            // Ends the whole host activity, not just this screen.
            activity.finish()
        }
    }

    override fun onError(errorState: PaymentEventState.FailedEvent) {
        val error = errorState.failedTransaction
        // An initialization failure shows the gradient and a fixed icon. Every other error hides
        // the gradient and takes its icon from a theme attribute.
        if (error is PaymentError.InitializationFailedError) {
            errorViewGradient.setVisibility(View.VISIBLE)
            errorIcon.setImageResource(ColorRes.initializationErrorIcon)
        } else {
            errorViewGradient.setVisibility(View.GONE)
            // With no context, iconRes is null and the icon keeps whatever the layout set.
            val iconRes = context?.theme?.let {
                ThemeAttrResolver.resolveResourceId(
                    it,
                    ThemeAttrs.errorIcon
                )
            }
            iconRes?.let { errorIcon.setImageResource(it) }
        }

        // Only BelowMinimumError fills a placeholder. Each "%@" in its message becomes its amount
        // formatted in its currency, and a message with no "%@" passes through unchanged.
        val errorMsgText = if (error is PaymentError.BelowMinimumError) {
            with(error) {
                message().replace("%@", formatAmount(currency, amount).toString())
            }
        } else {
            error.message()
        }
        errorTitle.setText(error.title())
        errorMessage.text = errorMsgText

        startPostponedEnterTransition()
    }

    /**
     * Because the companion implements () -> ErrorFragment, the companion object itself can be
     * passed where a fragment factory is expected.
     */
    companion object : Function0<ErrorFragment> {
        override fun invoke(): ErrorFragment {
            return ErrorFragment()
        }
    }
}
