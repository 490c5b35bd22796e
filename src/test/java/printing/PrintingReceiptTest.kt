package printing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.preference.PreferenceManager
import com.cyridor.dispatch.x.R
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import pb.ContextUtils
import printer.DocumentCallback
import printer.DocumentResult
import printer.PrinterType
import printing.receipt.ReceiptPrinterFactory
import standin.bluetooth.ReceiptPrinterStandIn
import java.util.Locale
import java.util.UUID

/** The printer factory's rules below the receipt menu (ReceiptMenuTest runs P1 from the start): STAR raster, no paired printer, PDF pages, printer names. */
@RunWith(RobolectricTestRunner::class)
class PrintingReceiptTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var printer: ReceiptPrinterStandIn

    @Before
    fun pairPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Receipt Printer")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands the app one socket per test: the printer stand-in sits on its far end.
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        printer = ReceiptPrinterStandIn(shadowOf(socket).outputStreamSink)
    }

    private fun print(kind: PrinterType.Kind, vararg lines: String): Pair<DocumentResult?, Exception?> {
        val job = ReceiptPrinterFactory(app, BluetoothEngineFactory()).createPrinter(kind)
        lines.forEach { job.writer.addLine(it) }
        var result: DocumentResult? = null
        var error: Exception? = null
        job.print(object : DocumentCallback {
            override fun onSuccess(r: DocumentResult) { result = r }
            override fun onFailure(e: Exception) { error = e }
        })
        return result to error
    }

    @Test
    fun starReceiptIsARasterDocument() {
        val (result, error) = print(PrinterType.Kind.STAR, "TOTAL 12.50")
        assertEquals(null, error)
        val sent = result!!.data
        assertArrayEquals(sent, printer.received(sent.size, 5000))
        val text = String(sent, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("\u001b@\u001b*rA"))
        assertTrue(text.endsWith("\u001b*rB\u001bd\u0003"))
    }

    @Test
    fun noPairedPrinterFailsThePrint() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        val (result, error) = print(PrinterType.Kind.ESC, "TOTAL")
        assertEquals(null, result)
        assertTrue(error!!.message!!.contains("No paired printer"))
    }

    @Test
    fun aLongPdfReceiptGoesOnToASecondPage() {
        val (result, _) = print(PrinterType.Kind.PDF, *Array(80) { "Line $it" })
        val pdf = PDDocument.load(result!!.data)
        assertEquals(2, pdf.numberOfPages)
        assertTrue(PDFTextStripper().apply { startPage = 2 }.getText(pdf).contains("Line 79"))
    }

    @Test
    fun aPrinterNamedInCapitalsIsFoundInTurkish() {
        val locale = Locale.getDefault()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_main_key_language), "tr").commit()
        ContextUtils.refresh(app) // as each screen does at its start
        shadowOf(BluetoothAdapter.getDefaultAdapter().bondedDevices.first()).setName("RECEIPT PRINTER")
        try {
            val (result, error) = print(PrinterType.Kind.ESC, "TOTAL")
            assertEquals(null, error)
            assertTrue(String(result!!.data, Charsets.ISO_8859_1).contains("TOTAL"))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
