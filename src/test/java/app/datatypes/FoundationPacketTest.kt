package app.datatypes

import app.dispatch.HexEncoder
import org.junit.Assert.assertEquals
import org.junit.Test

class FoundationPacketTest {

    @Test
    fun framesHexEncodedFieldsBetweenStxAndEtxWithChecksum() {
        val packet = Packet(DeviceId.Device1, DeviceId.Device2, 'A'.code.toByte(), 'R'.code.toByte(), 1, listOf(0x0F))
        val frame = packet.encode(HexEncoder())
        assertEquals(2, frame.first().toInt())
        assertEquals(3, frame.last().toInt())
        // Shorts go low byte first; the checksum covers STX, header and body.
        assertEquals("01000200415201" + "0F" + "27", String(frame, 1, frame.size - 2, Charsets.US_ASCII))
        assertEquals("AR", packet.commandKey)
    }

    @Test
    fun unknownStateCodesFallBackToSpecialFunction() {
        assertEquals(TaxiState.Hired, TaxiState.fromCode(2))
        assertEquals(TaxiState.SpecialFunction, TaxiState.fromCode(0))
        assertEquals(TaxiState.SpecialFunction, TaxiState.fromCode(9))
    }
}
