package printing

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.receipt2.ReceiptSummary
import app.receipt2.TransactionSummaryFragment
import app.receipt2.TransactionsFragment
import app.screens.PermissionsFragment
import com.cyridor.common.data.job.fare.Fare
import com.cyridor.common.data.job.fare.FareComponent
import com.cyridor.common.data.job.fare.FareReceipt
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.MainActivity
import driver2.SignedInDriverTest
import model.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import standin.bluetooth.ReceiptPrinterStandIn
import java.util.UUID

/**
 * P1/P2 from the start: a signed-in driver opens Transactions in the main menu (app.receipt2 list),
 * picks a finished job's receipt and, in its action menu, views it, prints a duplicate (the ESC/POS
 * bytes reach the printer stand-in) or e-mails it (a PDF reaches the dispatch stand-in's relay mail).
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptMenuTest : SignedInDriverTest() {
    private lateinit var printer: ReceiptPrinterStandIn
    private lateinit var receipt: ReceiptSummary
    private lateinit var activity: MainActivity

    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    private fun row(list: RecyclerView, text: String) = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { r -> views(r).any { it is TextView && it.text.toString() == text } }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun chooseAction(index: Int) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        await { true }
    }

    @Before
    fun openTheReceiptsActions() {
        shadowOf(app).grantPermissions(*PermissionsFragment.REQUIRED_PERMISSIONS, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Receipt Printer")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands the app one socket per test: the printer stand-in sits on its far end.
        printer = ReceiptPrinterStandIn(shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink)
        // on a shift (its start brings the receipt template), a finished job's receipt, as JobFinishTask makes it
        server.addVehicle(12, "12", "Car 12")
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        val fare = FareReceipt().apply { fare = Fare().apply { comps.add(FareComponent().apply { sub = 1250; tot = 1250 }) } }
        receipt = app.terminalManager.createReceipt(Job().apply { id = 42 }, fare)
        app.zoneButtonManager.setSeen(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4") // as on a device

        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = views(activity.window.decorView).filterIsInstance<RecyclerView>().first()
        val transactions = app.getString(R.string.Transactions)
        await { row(menu, transactions) != null || run { menu.scrollBy(0, 200); false } }
        row(menu, transactions)!!.performClick()
        await { shown() is TransactionsFragment }
        val list = views(shown()!!.requireView()).filterIsInstance<RecyclerView>().first()
        await { list.childCount > 0 }
        list.getChildAt(0).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
    }

    @Test
    fun theReceiptIsViewedFromTheList() {
        chooseAction(0)
        await { shown() is TransactionSummaryFragment }
        val text = views(shown()!!.requireView()).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(receipt.text, receipt.text.startsWith("Car 12\nTotal "))
        assertTrue(text.contains(receipt.text))
    }

    @Test
    fun aDuplicateIsPrintedOnTheBluetoothPrinter() {
        chooseAction(1)
        chooseAction(0) // paper
        var sent = ""
        await { String(printer.received(1, 100), Charsets.ISO_8859_1).also { sent = it }.endsWith("\u001bd\u0003") }
        assertTrue(sent, sent.startsWith("\u001b@"))
        receipt.text.split("\n").forEach { assertTrue(it, sent.contains(it)) }
    }

    @Test
    fun aDuplicateIsEmailedAsPdf() {
        chooseAction(1)
        chooseAction(1) // e-mail
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("rider@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { synchronized(server) { server.relayMails.isNotEmpty() } }
        val mail = synchronized(server) { server.relayMails.first() }
        assertEquals("rider@example.com", mail.getString("recipient"))
        val attachment = mail.getArray("attachments").getObject(0)
        assertEquals("Receipt_42.pdf", attachment.getString("filename"))
        assertEquals("%PDF-", String(Base64.decode(attachment.getString("data"), Base64.DEFAULT), 0, 5, Charsets.US_ASCII))
    }
}
