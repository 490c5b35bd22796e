package driver2

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.location.Location
import android.location.LocationManager
import android.preference.ListPreference
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.torlatro.sdk.ui.TorlatroActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.cardpay.activity.CardPayRequestActivity
import com.cyridor.driver.payment.CashierPaymentActivity
import com.cyridor.driver.payment.card.CardInHandActivity
import com.cyridor.driver.payment.signature.AccountSignatureActivity
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import standin.bluetooth.ReceiptPrinterStandIn
import standin.dispatch.DispatchServerStandIn
import java.util.UUID

/**
 * D24 from the Job view: a signed-in driver's job, On board then Delivered, opens the cashier; the fare is taken and paid by
 * each kind the cashier offers (cash, card via dispatch, account with a signature, card in hand), and the receipt reaches
 * the Bluetooth printer stand-in (P1).
 */
@RunWith(RobolectricTestRunner::class)
class CashierTest : SignedInDriverTest() {
    private lateinit var printer: ReceiptPrinterStandIn

    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
        server.shiftStart.put("payment_options", JsonObject2("""{"currency":"EUR","types":{"0":{"choice":true},"10":{"choice":true},"20":{"choice":true},"5":{"choice":true,"extra":"{\"processor\":\"torlatro\"}"}}}"""))
        server.customerAccounts[7L] = JsonObject2("""{"account":{"id":7,"name":"Acme Ltd","number":"A-7"},"meta":{"require_signature":true}}""")
    }

    @Before
    fun pairPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Receipt Printer")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        // Robolectric hands the app one socket per test: the printer stand-in sits on its far end.
        printer = ReceiptPrinterStandIn(shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink)
    }

    /** Car 12's shift, a job paid by [paymentType] (account 7): Job view -> On board -> Delivered; the cashier at its fare step. */
    private fun deliveredFromTheJobView(paymentType: Int): CashierPaymentActivity {
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        val id = server.addJob("Main Street 1", "Central Station")
        synchronized(server) { server.getJob(id).put("payment_type", paymentType).put("fare", JsonObject2().put("account_id", 7)) }
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94 })
        val menu = openMainMenu(app)
        menu.tapMenuItem(R.string.Job_view)
        val current = Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get()
        await { current.findViewById<TextView>(R.id.detail_from_tv)!!.text.toString() == "Main Street 1" }
        current.tap("On board")
        await { server.getJob(id).optInt("status") == 3 }
        current.tap("Delivered")
        return Robolectric.buildActivity(CashierPaymentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** The fare line set to 31.50 on the numpad, then the payment of [kind] for what is due. */
    private fun CashierPaymentActivity.fareThenPayment(kind: Int) {
        tap("Fixed price")
        views(window.decorView).filterIsInstance<EditText>().single { it.isShown }.setText("31.50")
        tap(getString(R.string.OK))
        for (step in listOf(getString(R.string.Next), getString(R.string.Add_payment), getString(kind), getString(R.string.OK))) tap(step)
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    private fun shown(activity: Activity) = views(activity.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** A job paid in cash at the cashier (fare edited to 31.50): the bytes the printer received. */
    private fun paidInCash(): String {
        val cashier = deliveredFromTheJobView(0)
        cashier.fareThenPayment(R.string._payment_type_cash)
        assertTrue(shown(cashier).containsAll(listOf("Cash", "31.50")))
        cashier.tap(cashier.getString(R.string.Done))
        var sent = ""
        await { String(printer.received(1, 100), Charsets.ISO_8859_1).also { sent = it }.endsWith("\u001bd\u0003") }
        return sent
    }

    @Test
    fun cashWithAnEditedFarePrintsTheReceipt() {
        val sent = paidInCash()
        assertTrue(sent, sent.startsWith("\u001b@") && listOf("Car 12", "Total 31.50", "Paid Cash").all { sent.contains(it) })
        val receipt = synchronized(server) { server.receipts.single() }
        assertTrue(receipt.toString(), receipt.toString().contains("\"title\":\"Cash\""))
    }

    @Test
    fun afterChoosingStarInSettingsTheReceiptPrintsAsStar() {
        val main = openMainMenu(app)
        main.tapMenuItem(R.string.Settings)
        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        @Suppress("DEPRECATION")
        (settings.findPreference("pref_main_printer_type") as ListPreference).value = "STAR"
        val sent = paidInCash()
        assertTrue(sent.startsWith("\u001b@\u001b*rA"))
    }

    @Test
    fun cardPayViaDispatchEndsWithItsResult() {
        val cashier = deliveredFromTheJobView(20)
        cashier.fareThenPayment(R.string._payment_type_app_cardpay)
        val request = shadowOf(cashier).nextStartedActivityForResult
        val cardPay = Robolectric.buildActivity(CardPayRequestActivity::class.java, request.intent).setup()
        cardPay.get().tap(cardPay.get().getString(R.string.Send_request))
        await { synchronized(server) { server.cardPayments.isNotEmpty() } }
        // The passenger approves on the phone and the charge goes through: the open screen shows it after the next poll.
        server.passengerPays(request.intent.getLongExtra("job_id", 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        await { shown(cardPay.get()).contains(cardPay.get().getString(R.string.OK)) }
        cardPay.get().tap(cardPay.get().getString(R.string.OK))
        shadowOf(cashier).receiveResult(request.intent, shadowOf(cardPay.get()).resultCode, shadowOf(cardPay.get()).resultIntent)
        assertTrue(shown(cashier).containsAll(listOf("Card via app", "**** 4242", "31.50")))
        assertTrue(synchronized(server) { server.requests.none { it.endsWith("/cancelcardpayment") } })    // reading the paid job's state cancels nothing
    }

    @Test
    fun cardPayViaDispatchIsCancelledOnItsWaitingScreen() {
        val cashier = deliveredFromTheJobView(20)
        cashier.fareThenPayment(R.string._payment_type_app_cardpay)
        val cardPay = Robolectric.buildActivity(CardPayRequestActivity::class.java, shadowOf(cashier).nextStartedActivityForResult.intent).setup().get()
        cardPay.tap(cardPay.getString(R.string.Send_request))
        await { "requested" in shown(cardPay) }
        assertTrue("requested" in shown(cardPay))
        cardPay.tap(cardPay.getString(R.string.Cancel)) // the waiting screen's own Cancel
        await { cardPay.getString(R.string.Send_request) in shown(cardPay) }
        assertEquals(0, synchronized(server) { server.cardPayments.values.single().getObject("cps").optInt("status") })
        assertTrue(cardPay.getString(R.string.Send_request) in shown(cardPay))
    }

    @Test
    fun anAccountJobIsSignedOnThePad() {
        val cashier = deliveredFromTheJobView(10)
        cashier.fareThenPayment(R.string._payment_type_account)
        await { shadowOf(cashier).peekNextStartedActivityForResult() != null }
        val request = shadowOf(cashier).nextStartedActivityForResult
        val signing = Robolectric.buildActivity(AccountSignatureActivity::class.java, request.intent).setup().get()
        await { shown(signing).contains("Acme Ltd") }
        val pad = signing.findViewById<View>(R.id.signaturePad)
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, 20f + i * 40, 40f + i * 15, 0))
        signing.tap(signing.getString(R.string.Approve))
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        signing.tap(signing.getString(R.string.Confirm))
        await { signing.isFinishing }
        shadowOf(cashier).receiveResult(request.intent, shadowOf(signing).resultCode, shadowOf(signing).resultIntent)
        await { shown(cashier).contains("Account") }
        assertTrue(shown(cashier).containsAll(listOf("Account", "Signed", "31.50")))
        val signature = synchronized(server) { server.signatures.values.single() }
        assertEquals(":${request.intent.getLongExtra("EXTRA_JOB_ID", 0)}:EUR:31500", signature.getString("reference"))
        assertTrue(signature.getString("document").startsWith("iVBOR")) // the pad's drawing, as PNG
    }

    @Test
    fun anAccountSignatureGoesUnderTheSigneeNameTheDriverTypes() {
        val cashier = deliveredFromTheJobView(10)
        cashier.fareThenPayment(R.string._payment_type_account)
        await { shadowOf(cashier).peekNextStartedActivityForResult() != null }
        val request = shadowOf(cashier).nextStartedActivityForResult
        val signing = Robolectric.buildActivity(AccountSignatureActivity::class.java, request.intent).setup().get()
        await { shown(signing).contains("Acme Ltd") }
        signing.findViewById<EditText>(R.id.signeeEditText).setText("Jane Roe")
        val pad = signing.findViewById<View>(R.id.signaturePad)
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, 20f + i * 40, 40f + i * 15, 0))
        signing.tap(signing.getString(R.string.Approve))
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        signing.tap(signing.getString(R.string.Confirm))
        await { signing.isFinishing }
        assertEquals("Jane Roe", synchronized(server) { server.signatures.values.single() }.getString("signee"))
    }

    @Test
    fun cardInHandOpensTheSdkScreen() {
        val cashier = deliveredFromTheJobView(5)
        cashier.fareThenPayment(R.string._payment_type_card_in_hand)
        val card = Robolectric.buildActivity(CardInHandActivity::class.java, shadowOf(cashier).nextStartedActivityForResult.intent).setup().get()
        assertEquals(TorlatroActivity::class.java.name, shadowOf(card).nextStartedActivityForResult.intent.component!!.className)
    }
}
