package sdk

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.payment3.CardReaderPayment
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.payment.CardPaymentBackendStandIn

/** S6 from the SDK's screen host: CardReaderAction.Refund -> RefundFragment -> RefundStore -> the card-payment backend (stand-in); then S3. */
@RunWith(RobolectricTestRunner::class)
class Paycore2RefundHostTest {
    private val backend = CardPaymentBackendStandIn()

    @After fun stop() {
        backend.close()
        CardReaderFeatureStandIn.stop()
    }

    @Test
    fun aCardPaymentIsRefundedThroughTheRefundScreen() {
        // A fare of 25.00 the backend approved earlier under the app's reference "ride-9".
        val paid = CardPaymentBackendStandIn.Payment(2500, true, "ride-9").also { backend.payments["local-9"] = it }
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
        val action = CardReaderAction.Refund(TransactionReference.Builder("refund-1").build(), 1000, "ride-9", "R-9", null)
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), TorlatroActivity::class.java)
            .putExtra("TorlatroSDKActivity::Action", action)
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        var confirmed = false
        val deadline = System.currentTimeMillis() + 30000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            // The refund's extra sign-in: the requirements screen opens the account's sign-in page, where the merchant signs in again.
            shadowOf(activity).nextStartedActivity?.takeIf { it.action == android.content.Intent.ACTION_VIEW }?.let { CardReaderFeatureStandIn.browse(it) }
            activity.findViewById<android.view.View>(cardreader.feature.ViewIds.confirm_refund_button)
                ?.takeIf { !confirmed && it.isEnabled }?.let {
                    confirmed = true
                    it.performClick()
                }
            Thread.sleep(20)
        }
        assertTrue("the host did not finish, confirmed: $confirmed", activity.isFinishing)
        val result = shadowOf(activity).resultIntent?.getParcelableExtra<TorlatroResult>("TorlatroSDKActivity::Result")
        assertTrue("$result", result is TorlatroResult.Completed<*>)
        assertEquals(1000L, paid.refunded)

        // S3 after the refund's sign-in: the next card payment goes past the requirements to its screen (no reader paired, it asks
        // for one) with no second log-in.
        CardReaderFeatureStandIn.bluetooth(true)
        val next = CardReaderAction.Payment(TransactionReference.Builder("ride-10").build(), 2000, app.cardpayment.GratuityMode.None, false, false)
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, ActionUtils.charge(next, RuntimeEnvironment.getApplication())).setup()
        val payment = ViewModelProvider(sdk.get())[PaymentViewModel::class.java]
        val until = System.currentTimeMillis() + 20000
        while (payment.state.value !is CardReaderPayment.PaymentEventState.ConnectReaderEvent && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(20)
        }
        assertTrue("${payment.state.value}", payment.state.value is CardReaderPayment.PaymentEventState.ConnectReaderEvent)
    }
}
