package sdk

import android.content.Intent
import android.os.Looper
import app.cardpayment.GratuityMode
import app.ui.loading.PaymentStatus
import app.ui.loading.RefundScenario
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcFeatureHolder
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import config.DevModeSettings
import com.cyridor.dispatch.x.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import torlatro.TorlatroAuthConfig
import torlatro.TorlatroConfigBuilder
import torlatro.TorlatroLauncher
import torlatro.TorlatroOptions
import java.util.UUID

/** S8: in dev mode the card-reader feature's screens run a demo payment and a demo refund, and the QR feature's a demo refund, the developer picking the outcome. */
@RunWith(RobolectricTestRunner::class)
class SdkDevModeTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the SDK host for [intent] and taps the views showing [labels], one after another as each appears, until it is closed. */
    private fun run(intent: Intent, vararg labels: String): TorlatroResult? {
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 20000
        var picked = 0
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            val items = ArrayList<android.view.View>()
            labels.getOrNull(picked)?.let { activity.window.decorView.findViewsWithText(items, it, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION or android.view.View.FIND_VIEWS_WITH_TEXT) }
            items.firstOrNull { it.isShown }?.let { picked++; it.performClick() }
            Thread.sleep(20)
        }
        assertTrue("not finished, picked: $picked", activity.isFinishing && picked == labels.size)
        return shadowOf(activity).resultIntent?.getParcelableExtra("TorlatroSDKActivity::Result")
    }

    @Before
    fun startInDevMode() {
        // A host app starting the SDK with dev mode on (its option; this app's own start, DriverApp.initTorlatroSdk, sets it off).
        TorlatroLauncher.start(TorlatroConfigBuilder.create(app, TorlatroAuthConfig(), TorlatroOptions().apply { enabled = true })
            .addFeature(CardReaderFeature.CardReaderFeatureImpl).addFeature(PayPalQrcFeatureHolder.PayPalQrcFeature))
    }

    @After
    fun devModeOff() {
        DevModeSettings.devModeEnabled = false
    }

    @Test
    fun inDevModeTheDemoPaymentAndRefundEndAsTheDeveloperPicks() {
        val payment = CardReaderAction.Payment(TransactionReference.Builder("demo-1").build(), 2500, GratuityMode.None, false, false)
        val paid = run(ActionUtils.charge(payment, app), app.getString(PaymentStatus.SuccessPaid.labelResId()))
        assertTrue("$paid", paid is CardPaymentResult.Completed)
        // A failed outcome shows its error screen, closed by its button: the payment is not completed.
        val payment2 = CardReaderAction.Payment(TransactionReference.Builder("demo-3").build(), 2500, GratuityMode.None, false, false)
        val cancelled = run(ActionUtils.charge(payment2, app), app.getString(PaymentStatus.CancelledByCustomer.labelResId()), app.getString(R.string.qrc_close))
        assertTrue("$cancelled", cancelled !is CardPaymentResult.Completed)
        val refund = CardReaderAction.Refund(TransactionReference.Builder("demo-2").build(), 1000, "ride-1", "R-1", null)
        val refunded = run(Intent(app, TorlatroActivity::class.java).putExtra("TorlatroSDKActivity::Action", refund),
            app.getString(RefundScenario.SuccessRefund.labelResId()))
        assertTrue("$refunded", refunded is RefundResult.Completed)
    }

    @Test
    fun inDevModeTheDeveloperPicksTheQrRefundsOutcome() {
        fun refund(reference: String) = Intent(app, TorlatroActivity::class.java)
            .putExtra("TorlatroSDKActivity::Action", PayPalQrcAction.Refund(UUID.randomUUID(), reference, 700, "refund-14"))
        val refund = (run(refund("ride-14"), app.getString(qrc.R.string.qrc_dev_refund_paypal)) as PayPalQrcRefundResult.Completed).refund!!
        assertEquals(700L, refund.amount)
        assertEquals("refund-14", refund.reference)
        // A failure picked ends the refund Failed, with the provider's reason.
        val failed = run(refund("ride-15"), app.getString(qrc.R.string.qrc_dev_refund_not_found)) as PayPalQrcRefundResult.Failed
        assertTrue("${failed.failureReason}", failed.failureReason is PayPalQrcRefundFailureReason.NotFound)
    }
}
