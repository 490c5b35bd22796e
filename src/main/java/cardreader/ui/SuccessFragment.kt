/*
 * Payment success screen. Its enter transition is postponed for up to one second in onCreateView
 * and started when the completed event arrives. It announces the page title for accessibility.
 * Close cancels through the payment action handler. Next replaces the container with a fresh
 * MainFragment that receives the saved previous background.
 */
package cardreader.ui

import accessibility.AccessibilityUtils
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import app.payment3.CardReaderPayment.PaymentAction
import app.payment3.CardReaderPayment.PaymentEventState
import app.reader.ui.MainFragment
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import java.util.concurrent.TimeUnit

class SuccessFragment : PaymentFragment2() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Postponed before inflation so the screen does not animate in until onCompleted, or until
        // the one-second timeout passes.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        return inflater.inflate(
            LayoutIds.fragment_success_layout,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
            ?.let { it as? AccessibilityManager }
            ?.let { AccessibilityUtils.announce(it, getString(StringIds.zsdk_cardreader_payment_status_page_title)) }

        view.findViewById<View>(ViewIds.success_close_buton).setOnClickListener(::onCloseClick)
        view.findViewById<View>(ViewIds.next_button).setOnClickListener(::onNextClick)
    }

    /**
     * The completed event only starts the transition; the screen content is static.
     */
    override fun onCompleted(state: PaymentEventState.CompletedEvent) {
        startPostponedEnterTransition()
    }

    private fun onNextClick(view: View) = openNextScreen()

    private fun openNextScreen() {
        val nextFragment = MainFragment()
        val backgroundBundle = Bundle()

        // The inherited background data is written into a separate bundle first. putAll then
        // merges it into any existing arguments without dropping them.
        savePreviousBackground(backgroundBundle)

        nextFragment.arguments = (nextFragment.arguments ?: Bundle()).apply { putAll(backgroundBundle) }
        // Called before the replace transaction is queued.
        onDefaultState()
        // Reordering is allowed so the fragment manager may optimise the replace. commit is
        // asynchronous, so the swap happens after this method returns.
        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(
                ViewIds.container,
                nextFragment
            )
            .commit()
    }

    private fun onCloseClick(view: View) = handleAction(PaymentAction.CancelAction)

    /**
     * As with the signature screen, the companion acts as a no-argument factory for this fragment.
     */
    companion object SuccessFragmentFactory : () -> SuccessFragment {

        override fun invoke() = SuccessFragment()
    }
}
