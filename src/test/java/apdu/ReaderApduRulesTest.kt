package apdu

import app.cardpayment.CardEntryMode
import app.cardpayment.CvmMethod
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import card.reader.CommandSequence
import card.reader.Message2
import card.reader.ReaderEvent
import card.reader.ReaderSoftwareInfo
import java.io.IOException
import json.JsonObject2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.state.DataFrame
import payment.state.PlainData

@RunWith(RobolectricTestRunner::class)
class ReaderApduRulesTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    private fun reply(vararg tlv: Int): Packet = FrameWriter(0, 0x0A01).withPayload(bytes(*tlv)).build()

    private fun payloadOf(packet: Packet) = ByteArray(packet.size) { packet[it] }

    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try {
            block()
            fail("expected ${T::class.java.simpleName}")
        } catch (e: Throwable) {
            if (e !is T) throw e
        }
    }

    @Test
    fun readerEventsBecomeTaggedFrames() {
        val plain = toCommand(PlainData(bytes(0xAA, 0xBB)), 7)
        assertTrue(plain.isValid)
        assertEquals(7.toShort(), plain.type)
        assertEquals(2049, plain.tag)
        assertArrayEquals(bytes(0x00, 0x01, 0x02, 0xAA, 0xBB), payloadOf(plain))

        val kcv = toCommand(DataFrame(true, bytes(1, 2, 3)), 1)
        assertEquals(2053, kcv.tag)
        assertArrayEquals(bytes(0, 3, 1, 2, 3), payloadOf(kcv))
        assertArrayEquals(bytes(18, 3, 1, 2, 3), payloadOf(toCommand(DataFrame(false, bytes(1, 2, 3)), 1)))

        assertThrows<IllegalArgumentException> { toCommand(DataFrame(true, bytes(1, 2)), 1) }
        assertThrows<IllegalArgumentException> { toCommand(ReaderEvent.IdleEvent.INSTANCE, 1) }
    }

    @Test
    fun replyTagsAreReadWithTheirFallbacks() {
        assertEquals(CardEntryMode.Contactless, readPaymentMethod(reply(0x0F, 0x01, 0x01)))
        // a tag-15 element of another size is skipped, then the default applies
        assertEquals(CardEntryMode.Swipe, readPaymentMethod(reply(0x0F, 0x02, 0x00, 0x00), CardEntryMode.Swipe))
        assertThrows<IllegalArgumentException> { readPaymentMethod(reply(0x0F, 0x01, 0x07)) }
        assertThrows<AssertionError> { readPaymentMethod(reply(0x08, 0x01, 0x03)) }

        assertEquals(CvmMethod.Signature, readCvmResult(reply(0x08, 0x01, 0x03)))
        assertEquals(CvmMethod.Unknown, readCvmResult(reply(0x08, 0x01, 0x09)))
        assertEquals(CvmMethod.Unknown, readCvmResult(reply()))

        assertEquals(AttemptState.LastAttempt, readRetryStatus(reply(0x14, 0x01, 0x02)))
        assertEquals(AttemptState.None, readRetryStatus(reply(0x15, 0x01, 0x02)))

        assertEquals(123456789012L, readExpiryDate(reply(0x02, 0x06, 0x12, 0x34, 0x56, 0x78, 0x90, 0x12)))
        assertEquals(-1L, readExpiryDate(reply(0x02, 0x02, 0x12, 0x34)))
    }

    @Test
    fun terminalInfoNeedsIpAndNetmaskForSoftwareInfo() {
        val full = readTerminalInfo(reply(0x03, 0x04, 0, 0, 1, 0, 0x01, 0x04, 10, 0, 0, 2, 0x09, 0x04, 255, 255, 255, 0))
        assertEquals("0000000256", full.host)
        assertEquals(ReaderSoftwareInfo(0x0A000002L, "10.0.0.2", "255.255.255.0", null), full.store)
        assertNull(readTerminalInfo(reply(0x01, 0x04, 10, 0, 0, 2)).store)
    }

    @Test
    fun applicationsAreNamedAndSortedByPriority() {
        // two A5 entries: "B" priority 2, "A" priority 1, and one without a name
        val entries = readEntries(reply(
            0x6F, 0x15,
            0xA5, 0x06, 0x50, 0x01, 0x42, 0x87, 0x01, 0x02,
            0xA5, 0x06, 0x50, 0x01, 0x41, 0x87, 0x01, 0x11,
            0xA5, 0x03, 0x87, 0x01, 0x00
        ))
        assertEquals(listOf("A", "B"), entries.map { it.name })
        assertEquals(listOf(1, 0), entries.map { it.id })
    }

    @Test
    fun readerTextIsWrappedAndCentred() {
        assertEquals(PreparedText("hello\nworld foo", 2), wrapText("hello world foo", 10))
        assertEquals(PreparedText("abcde", 3), wrapText("abcde", 2))
        val body = encodeText("hi")
        assertEquals(12.toByte(), body[4]) // one 8-pixel line centred in 32
        assertArrayEquals(bytes(0x68, 0x69), body.copyOfRange(6, 8))
        assertThrows<AssertionError> { encodeText("hi", screen = 2) }
    }

    @Test
    fun commandTemplatesFillTheirParameters() {
        val template = JsonObject2("""{"HEX":"00A4[P1]01","PARAMETERS":{"P1":{"FIXED_LENGTH":6}},"HAS_CHECKSUM":false}""")
        val builder = CommandSequence.fromTemplate(template).builder().addInt("P1", 0x1234)
        assertArrayEquals(bytes(0x00, 0xA4, 0x00, 0x12, 0x34, 0x01), builder.build())

        assertThrows<IOException> { CommandSequence.fromTemplate(template).builder().build() }
        assertThrows<IOException> { CommandSequence.fromTemplate(JsonObject2("""{"HEX":"00[]"}""")) }
        assertThrows<IOException> { CommandSequence.fromTemplate(JsonObject2("""{"HEX":"0A1"}""")) }
        assertThrows<IOException> { CommandSequence.fromTemplate(JsonObject2("""{"PARAMETERS":{}}""")) }
    }

    @Test
    fun storedConfigurationKeepsItsNamedCommands() {
        val reset = Message2.FACTORY.create(listOf(CommandSequence.fromHex("0102", true)), "ctx-1")
        val entry = ConfigEntry.create(1000L, ReaderSoftwareInfo(5, "5.0", "fw1"), mapOf("RESET_DEVICE" to reset),
            SoftwareUpdateState.Available, PinBypassSupport.Supported)
        val restored = ConfigEntry.fromBytes(entry.updateTime, entry.softwareVersion, entry.firmwareVersion,
            entry.pinBypass, entry.softwareUpdate, entry.commands)
        val block = restored.namedCommands.getValue("RESET_DEVICE")
        assertEquals("ctx-1", block.context)
        assertArrayEquals(bytes(1, 2), block.parts.single().builder().build())
        assertThrows<IOException> { ConfigEntry.fromBytes(0, "", "", PinBypassSupport.Unknown, SoftwareUpdateState.Unknown, bytes(0, 1)) }
    }
}
