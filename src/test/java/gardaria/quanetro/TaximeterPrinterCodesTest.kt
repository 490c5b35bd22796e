package gardaria.quanetro

import app.datatypes.UInt8
import app.settings.Tariff2
import org.junit.Assert.assertEquals
import org.junit.Test

class TaximeterPrinterCodesTest {

    @Test
    fun refundTariffsTravelAsPrinterCodes60To62AndComeBack() {
        assertEquals(60.toByte(), RefundsManager.firstRefundTariff().toPrinterCode())
        assertEquals(62.toByte(), Tariff2(99, true).toPrinterCode())
        assertEquals(RefundsManager.secondRefundTariff(), UInt8(61).toTariff())
        // any other code is a metered tariff of that number
        assertEquals(12.toByte(), Tariff2(12, false).toPrinterCode())
        assertEquals(Tariff2(12, false), UInt8(12).toTariff())
    }
}
