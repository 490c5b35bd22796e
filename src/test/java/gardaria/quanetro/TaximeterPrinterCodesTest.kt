package gardaria.quanetro

import app.datatypes.UInt8
import app.dispatch.GardariaCharsets
import app.settings.Tariff2
import org.junit.Assert.assertEquals
import org.junit.Test

class TaximeterPrinterCodesTest {

    @Test
    fun refundTariffsTravelAsPrinterCodes60To62AndComeBack() {
        assertEquals(60.toByte(), RefundTariffs.firstRefundTariff().toPrinterCode())
        assertEquals(62.toByte(), Tariff2(99, true).toPrinterCode())
        assertEquals(RefundTariffs.secondRefundTariff(), UInt8(61).toTariff())
        // any other code is a metered tariff of that number
        assertEquals(12.toByte(), Tariff2(12, false).toPrinterCode())
        assertEquals(Tariff2(12, false), UInt8(12).toTariff())
    }

    @Test
    fun printerTextPutsNationalLettersInTheAsciiSlots() {
        val charset = GardariaCharsets.Printer.get()
        assertEquals(listOf(0x5E, 'l'.code, 0x20, 0x0C, 0x84), "Öl_\né".toByteArray(charset).map { it.toInt() and 0xFF })
        // NUL bytes are dropped; '_' comes back as a space
        assertEquals("Öl \né", String(byteArrayOf(0x5E, 'l'.code.toByte(), 0, 0x20, 0x0C, 0x84.toByte()), charset))
    }
}
