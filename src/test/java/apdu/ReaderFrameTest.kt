package apdu

import app.connection.Lrc
import app.connection.TlvReader
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderFrameTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun frameIsWrittenSplitAndReassembledWithItsChecksum() {
        // payload: TLV tag 0x9F23 = 0x12, tag 0x03 = 4 bytes
        val payload = bytes(0x9F, 0x23, 0x01, 0x12, 0x03, 0x04, 0x00, 0x00, 0x01, 0x00)
        val frame = FrameWriter(0x21, 0x0102).withPayload(payload, 0, payload.size).build()
        val raw = frame.bytes
        assertEquals(payload.size + 7, raw.size)
        assertEquals(Lrc.checksum(raw, 0, raw.size - 1), raw.last())

        // the frame arrives in three pieces; the assembler reports where the next frame starts
        val assembler = PacketAssembler()
        val trailing = bytes(0x55, 0x66)
        val stream = raw + trailing
        var pos = assembler.append(stream, 0, 4)
        assertFalse(assembler.isComplete)
        pos = assembler.append(stream, pos, 5)
        pos = assembler.append(stream, pos, stream.size - pos)
        assertTrue(assembler.isComplete)
        assertEquals(raw.size, pos)

        val packet = assembler.build()
        assertTrue(packet.isValid)
        assertEquals(0x21.toShort(), packet.type)
        assertEquals(payload.size, packet.size)
        val header = packet.header
        val first = header.next()!!
        assertEquals(0x23L, first.tag)
        assertEquals(0x9F23L, first.primitiveTag)
        assertEquals(0x12.toByte(), first[0])
        val second = header.next()!!
        assertEquals(3L, second.tag)
        assertArrayEquals(bytes(0, 0, 1, 0), second.toList().toByteArray())
        assertNull(header.next())

        // one flipped bit breaks the LRC
        raw[7] = (raw[7].toInt() xor 1).toByte()
        assertFalse(Packet.factory.create(raw, 0, raw.size).isValid)
    }

    @Test
    fun tlvLengthFormsAndMalformedValues() {
        val long = ByteArray(3 + 200) { 0x7 }.also { it[0] = 0x01; it[1] = 0x81.toByte(); it[2] = 0xC8.toByte() }
        val el = TlvReader.Default.createStream(long, 0, long.size).next()!!
        assertEquals(200, el.size)

        val twoBytes = ByteArray(4 + 256).also { it[0] = 0x02; it[1] = 0x82.toByte(); it[2] = 0x01; it[3] = 0x00 }
        assertEquals(256, TlvReader.Default.createStream(twoBytes, 0, twoBytes.size).next()!!.size)

        // a value longer than what is left of the buffer is rejected
        val truncated = bytes(0x05, 0x04, 0x01, 0x02)
        try {
            TlvReader.Default.createStream(truncated, 0, truncated.size).next()
            fail("expected IOException")
        } catch (e: Exception) {
            assertTrue(e is IOException)
        }
        // an empty range has no elements
        assertNull(TlvReader.Default.createStream(truncated, 0, 0).next())
        // constructed value read as a nested stream
        val nested = bytes(0x6F, 0x03, 0x50, 0x01, 0x41)
        val inner = TlvReader.Default.createStream(nested, 0, nested.size).next()!!.read().next()!!
        assertEquals(0x50L, inner.primitiveTag)
        assertEquals("A", inner.asString(Charsets.US_ASCII))
    }

    @Test
    fun lrcIsXorOfTheRange() {
        assertEquals(0.toByte(), Lrc.checksum(bytes(1, 2, 3), 0, 3))
        assertEquals(0.toByte(), Lrc.checksum(bytes(), 0, 0))
        assertEquals(0x02.toByte(), Lrc.checksumWithDefaults(bytes(9, 1, 3), 1, 0, 2, null))
    }
}
