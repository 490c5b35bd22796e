package sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyridor.driver.payment.CashierPaymentActivity
import com.cyridor.driver.payment.PaymentChoices
import com.cyridor.driver.payment.card.CardInHandActivity
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import app.payment3.CardReaderPayment.PaymentEventState
import androidx.lifecycle.ViewModelProvider
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import readerui.PairedReaderTest

/**
 * S3 from the program's start: a V2 reader paired from the settings; a finished job (JobController.completeJob) opens the
 * cashier; the driver takes the fare to the payments and chooses the card (the company's card-present processor is the
 * SDK): card in hand starts the SDK's payment screen for the fare, the card is read and approved, and the result goes
 * back to the cashier, the fare paid.
 */
@RunWith(RobolectricTestRunner::class)
class SdkCardInHandTest : PairedReaderTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
        server.companyInfo.put("disable_tips", true)
        server.shiftStart.merge(JsonObject2("""{"payment_options":{"currency":"USD","types":{"5":{"choice":true,"extra":"{\"processor\":\"torlatro\"}"}}},"app_config":{"quanetro":{"tariff_options":{"amount_unit":1}}}}"""))
    }

    /** Taps the shown view with [text] (or the row holding it). */
    private fun Activity.tap(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        fun find(v: View): View? = (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            ?: v.takeIf { it is TextView && it.text.toString() == text && it.isShown }
        var view = find(window.decorView)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFinishedJobsCardPaymentIsPaidThroughTheSdk() {
        pairFromTheSettings()
        settle { standIn.cardPresenceRequests == 1 } // connected and configured
        val jobs = app.driverManager
        jobs.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { jobs.driverState == 1 }
        val id = server.addJob("Main Street 1", "Central Station")
        synchronized(server) { server.getJob(id).put("payment_type", 5).getObject("details").put("price", 25.0) }
        jobs.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null }

        jobs.completeJob(null, id, true)
        val cashier = Robolectric.buildActivity(CashierPaymentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        cashier.tap(cashier.getString(com.cyridor.dispatch.x.R.string.Next))
        cashier.tap(cashier.getString(com.cyridor.dispatch.x.R.string.Add_payment))
        cashier.tap(PaymentChoices.getTypeTitle(app, 5))
        cashier.tap(cashier.getString(android.R.string.ok))

        val card = Robolectric.buildActivity(CardInHandActivity::class.java, shadowOf(cashier).nextStartedActivityForResult.intent).setup()
        val toSdk = shadowOf(card.get()).nextStartedActivityForResult.intent
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, toSdk).setup()
        // The SDK's payment screen runs the payment of the fare (cents) on the paired reader and asks for the card: it is
        // inserted, read and approved.
        val payment = ViewModelProvider(sdk.get())[PaymentViewModel::class.java]
        settle { payment.state.value is PaymentEventState.PresentCardEvent }
        standIn.insertCard()
        settle { sdk.get().isFinishing }
        assertEquals(listOf(2500L), standIn.amounts)
        shadowOf(card.get()).receiveResult(toSdk, shadowOf(sdk.get()).resultCode, shadowOf(sdk.get()).resultIntent)
        sdk.pause().stop().destroy()
        card.pause().resume()
        assertEquals(0L, app.cashierPaymentManager.getSession(id).findClient(card.get().intent.getLongExtra("client_id", 0)).balanceDue)
    }
}
