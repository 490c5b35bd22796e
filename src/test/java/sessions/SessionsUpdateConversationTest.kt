package sessions

import app.cardreader.configurator.ConfigError
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.http2.HttpResponseParser
import app.observable.MutableValue
import app.observable.Observable
import app.reader.update.ConversationParser
import app.reader.update.ReaderRegistry
import app.reader.update.ReaderUpdateEvent
import app.reader.update.UpdateEvent
import card.reader.Flags
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import card.reader.Message2
import card.reader.ReaderEvent
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** R4: the firmware update conversation with the backend, and what the update registry asks of a reader. */
@RunWith(RobolectricTestRunner::class)
class SessionsUpdateConversationTest {

    private val now = object : Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) = task()
        override fun cancel(tag: String) {}
    }

    private val texts = object : Translations {
        override fun translate(scope: Translations.TranslationScope, key: String, vararg args: Any) = key
        override fun translateById(scope: Translations.TranslationScope, id: Int, vararg args: Any) = "text-$id"
    }

    private class Reader(initial: ReaderState) : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(initial)
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private object Idle : ReaderState

    private fun tlv(hex: String) = TlvMessage.FACTORY.createFrom(hex, true)

    private fun bytesOf(builder: TlvMessage.TlvBuilder) = builder.build()

    private fun bytesOf(message: TlvMessage) =
        ByteArrayOutputStream().also { message.writeTo(DataOutputStream(it)) }.toByteArray()

    private fun entry(update: SoftwareUpdateState, named: Map<String, Message2>) =
        ConfigEntry(5L, "2.1", "fw", PinBypassSupport.Unknown, update, named)

    /** The V2 machine's update check and descriptor batch states, as the registry sees them. */
    private val card = CardReaderInfo(ReaderModel.DatecsV2, "v2", ReaderColor.Unknown, "S2", Flags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.1", "fw"))
    private val session = app.connection.ReaderConfigs.createFromDefaults(ReaderSession.HOLDER, null, null, null, 7, null)

    private fun SoftwareUpdate(entry: ConfigEntry) = payment.state.ReaderStateMachine.ReaderState.FetchUpdateDescriptors(card, session, entry)

    private fun Reset(entry: ConfigEntry, commands: List<TlvMessage>, payloads: List<ByteArray>) =
        payment.state.ReaderStateMachine.ReaderState.FetchUpdateDescriptorsBatch(card, session, entry, commands, payloads, "reset-ctx")

    @Test
    fun backendReplyIsReadIntoStateCommandsAndContext() {
        val reply = HttpResponseParser.INSTANCE.create().parse(
            """{"status":200,"payload":{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND","EMV_COMMANDS":["0102","0304"],"EMV_COMMAND":"0506","CONVERSATION_CONTEXT":"ctx"}}""")
        assertEquals(200, reply.status)
        assertTrue(reply.hasPayload())
        val conversation = reply.readPayload(ConversationParser())
        assertEquals("ISSUE_READER_COMMAND", conversation.state)
        assertEquals("ctx", conversation.context)
        assertEquals(listOf("0102", "0304", "0506").map { bytesOf(tlv(it)).toList() }, conversation.commands.map { bytesOf(it).toList() })

        val bare = HttpResponseParser.INSTANCE.create().parse("""{"status":503,"payload":null}""")
        assertEquals(503, bare.status)
        assertTrue(!bare.hasPayload())
        try {
            ConversationParser().read(json.JsonObject2("""{"EMV_COMMAND":"0102"}"""))
            fail("a reply without a protocol state")
        } catch (expected: IOException) {
        }
        try {
            HttpResponseParser.INSTANCE.create().parse("not json")
            fail("a body that is no JSON")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun softwareUpdateStartsOnlyWhenOfferedWithItsNamedCommand() {
        val registry = ReaderRegistry(null, texts, now)
        val reader = Reader(Idle)
        registry.onReaderConnected("v1", ReaderModel.DatecsV1, reader)

        val parts = listOf(tlv("0A0B"))
        reader.enter(SoftwareUpdate(entry(SoftwareUpdateState.Necessary, mapOf("SOFTWARE_UPDATE" to Message2.FACTORY.create(parts, "sw-ctx")))))
        val start = reader.events.single() as ReaderUpdateEvent.StartSoftwareUpdate
        assertEquals("sw-ctx", start.context)
        assertSame(parts, start.parts)

        reader.enter(SoftwareUpdate(entry(SoftwareUpdateState.Available, emptyMap())))
        assertEquals(ConfigError.EmptySoftwareUpdateCommand, (reader.events[1] as ReaderUpdateEvent.ConfigFailure).error)
        reader.enter(SoftwareUpdate(entry(SoftwareUpdateState.Available, mapOf("SOFTWARE_UPDATE" to Message2.FACTORY.create(parts, null)))))
        assertEquals(ConfigError.EmptyContext, (reader.events[2] as ReaderUpdateEvent.ConfigFailure).error)
        reader.enter(SoftwareUpdate(entry(SoftwareUpdateState.UpToDate, emptyMap())))
        assertSame(DescriptorUpdateResult.Skipped, (reader.events[3] as ReaderUpdateEvent.StatusChanged).status)

        // A disconnected reader is no longer watched.
        registry.onReaderDisconnected("v1")
        reader.enter(SoftwareUpdate(entry(SoftwareUpdateState.Necessary, emptyMap())))
        assertEquals(4, reader.events.size)
    }

    @Test
    fun resetSendsTheNextUnansweredCommandThenNeedsItsNamedCommand() {
        val registry = ReaderRegistry(null, texts, now)
        val reader = Reader(Idle)
        registry.onReaderConnected("v2", ReaderModel.DatecsV2, reader)
        val commands = listOf(tlv("0102"), tlv("0304"), tlv("0506"))

        reader.enter(Reset(entry(SoftwareUpdateState.Unknown, emptyMap()), commands, listOf(byteArrayOf(1))))
        assertArrayEquals(bytesOf(commands[1].builder()), bytesOf((reader.events.single() as UpdateEvent.UpdateCommand).command))

        reader.enter(Reset(entry(SoftwareUpdateState.Unknown, emptyMap()), commands, List(3) { byteArrayOf(it.toByte()) }))
        val failure = reader.events[1] as ReaderUpdateEvent.ConfigFailure
        assertEquals(ConfigError.EmptyResetDeviceCommand, failure.error)
        assertEquals("text-" + app.connection.ErrorKeys.GENERIC, failure.message)
    }
}
