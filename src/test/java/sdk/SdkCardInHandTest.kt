package sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyridor.driver.payment.CashierPaymentActivity
import com.cyridor.driver.payment.PaymentChoices
import com.cyridor.driver.payment.card.CardInHandActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentViewModel
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentEventState
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.ui.TorlatroActivity
import driver2.SignedInDriverTest
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import standin.payment.CardPaymentBackendStandIn

/**
 * S3 from the program's start: a finished job (JobController.completeJob) opens the cashier; the driver takes the fare
 * to the payments and chooses the card (the company's card-present processor is the SDK): card in hand starts the
 * SDK's payment screen for the fare.
 */
@RunWith(RobolectricTestRunner::class)
class SdkCardInHandTest : SignedInDriverTest() {
    private val backend = CardPaymentBackendStandIn()

    @After fun stopBackend() = backend.close()

    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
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
    fun aFinishedJobsCardPaymentOpensTheSdkPaymentForTheFare() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        CardReaderFeatureStandIn.backend = backend.url
        CardReaderFeatureStandIn.start()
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
        val sdk = Robolectric.buildActivity(TorlatroActivity::class.java, shadowOf(card.get()).nextStartedActivityForResult.intent).setup()
        // The SDK's payment screen runs the payment of the fare (cents) and, with no reader paired, asks for one.
        val payment = ViewModelProvider(sdk.get())[PaymentViewModel::class.java]
        await { payment.state.value is PaymentEventState.ConnectReaderEvent }
        assertEquals(2500L, (payment.state.value as CardReaderPayment.HasTransaction).paymentTransaction.amount)
        sdk.pause().stop().destroy()
        card.pause().stop().destroy()
    }
}
