package gardaria.quanetro

import gardaria.messages.CrcCalculatorFactory
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules a shift upload rests on (the upload itself: TaximeterGardariaStartTest, from the app's start). */
class TaximeterShiftUploadTest {
    @Test
    fun meterTypeCodesAndRecordCrc() {
        assertEquals(MeterType.SVM05, MeterType.fromType("unknown"))
        // CRC-16/CCITT-FALSE check value
        assertEquals(0x29B1L, CrcCalculatorFactory.create().calculate("123456789".toByteArray(), 0, 9))
    }
}
