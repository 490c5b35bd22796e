package app.cardreader.configurator

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.robolectric.RuntimeEnvironment
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.update.storage.ConfigStore
import app.update.storage.SqliteDatabase
import card.reader.ReaderSoftwareInfo
import card.reader.TlvMessage
import json.JsonObject2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class Reader2ConfigurationTest {

    private fun bytesOf(message: TlvMessage) =
        ByteArrayOutputStream().also { message.writeTo(DataOutputStream(it)) }.toByteArray()

    private fun store(): ConfigStore {
        val helper = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "readers-test.db", null, 4) {
            override fun onCreate(db: SQLiteDatabase) = ConfigStore.SCHEMA.createTable(db)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = ConfigStore.SCHEMA.upgrade(db, oldVersion, newVersion)
        }
        return ConfigStore.SCHEMA.create(SqliteDatabase { helper.writableDatabase })
    }

    /** R3: a finished backend conversation is parsed, kept in the config store per reader tag and user, and read back. */
    @Test
    fun finishedConfigurationIsParsedStoredAndRestored() {
        val reply = JsonObject2("""{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","READER_SOFTWARE_UPDATE":"NECESSARY",
            "SUPPORTS_PIN_BYPASS":true,
            "NAMED_COMMAND_BLOCKS":{"CONFIGURATION":{"CONVERSATION_CONTEXT":"ctx-1","COMMANDS":[{"HEX":"A0B1[AMOUNT]C2","PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":8}}}]}}}""")
        val payload = ConfigurationParser().read(reply)
        assertEquals("COMMUNICATION_FINISHED", payload.state)
        assertEquals(SoftwareUpdateState.Necessary, payload.updateStatus)
        assertEquals(PinBypassSupport.Supported, payload.pinBypassStatus)

        val entry = ConfigEntry.create(1_000L, ReaderSoftwareInfo(7, "2.1", "fw-9"), payload.namedCommands, payload.updateStatus, payload.pinBypassStatus)
        val configStore = store()
        configStore.putConfiguration("reader-1", "user-1", "hash-1", 22, entry)

        val restored = configStore.getConfiguration("reader-1", "user-1", "hash-1", 22)!!
        assertEquals(1_000L, restored.updateTime)
        assertEquals("fw-9", restored.firmwareVersion)
        assertEquals(SoftwareUpdateState.Necessary, restored.softwareUpdate)
        assertEquals("ctx-1", restored.entries.getValue("CONFIGURATION").context)
        assertArrayEquals(entry.commands, restored.commands)
        // A changed user info hash or another API level gives no stored configuration.
        assertNull(configStore.getConfiguration("reader-1", "user-1", "hash-2", 22))
        assertNull(configStore.getConfiguration("reader-1", "user-1", "hash-1", 21))
        // An entry matches the same reader software for one day only.
        assertTrue(restored.matches(1_000L + 86_399_999L, ReaderSoftwareInfo(7, "2.1", "fw-9")))
        assertTrue(!restored.matches(1_000L + 86_400_000L, ReaderSoftwareInfo(7, "2.1", "fw-9")))
        assertTrue(!restored.matches(2_000L, ReaderSoftwareInfo(7, "2.2", "fw-9")))
    }

    @Test
    fun readerCommandsKeepTheirOrderAndDefaultsApply() {
        val payload = ConfigurationParser().read(JsonObject2(
            """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND","CONVERSATION_CONTEXT":"c","EMV_COMMANDS":["0102","0304"],"EMV_COMMAND":"0506","READER_SOFTWARE_UPDATE":"SOMETHING","SUPPORTS_PIN_BYPASS":false}"""))
        assertEquals("c", payload.conversationContext)
        assertEquals(3, payload.commands.size)
        assertArrayEquals(bytesOf(TlvMessage.FACTORY.createFrom("0506", true)), bytesOf(payload.commands[2]))
        assertArrayEquals(bytesOf(TlvMessage.FACTORY.createFrom("0102", true)), bytesOf(payload.commands[0]))
        assertEquals(SoftwareUpdateState.Unknown, payload.updateStatus)
        assertEquals(PinBypassSupport.NotSupported, payload.pinBypassStatus)

        val bare = ConfigurationParser().read(JsonObject2("""{"EMV_PROTOCOL_STATE":"X"}"""))
        assertEquals(SoftwareUpdateState.UpToDate, bare.updateStatus)
        assertEquals(PinBypassSupport.Unknown, bare.pinBypassStatus)
        assertNull(bare.conversationContext)
    }

    /** A finished conversation configures a reader only with a CONFIGURATION block that has commands and a context (else InvalidConfiguration). */
    @Test
    fun onlyACompleteConfigurationBlockIsValid() {
        val reader = card.reader.CardReaderInfo(com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV2, "Reader",
            com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.values()[0], "SN1", card.reader.Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))
        fun valid(blocks: String) = ConfigurationValidator.create(reader).isValid(ConfigurationParser().read(
            JsonObject2("""{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","NAMED_COMMAND_BLOCKS":$blocks}""")))
        assertTrue(valid("""{"CONFIGURATION":{"CONVERSATION_CONTEXT":"c","COMMANDS":[{"HEX":"01"}]}}"""))
        assertTrue(!valid("""{"CONFIGURATION":{"COMMANDS":[{"HEX":"01"}]}}"""))
        assertTrue(!valid("""{"CONFIGURATION":{"CONVERSATION_CONTEXT":"c","COMMANDS":[]}}"""))
        assertTrue(!valid("""{"SOFTWARE_UPDATE":{"CONVERSATION_CONTEXT":"c","COMMANDS":[{"HEX":"01"}]}}"""))
    }

    @Test
    fun malformedRepliesFail() {
        listOf(
            """{"EMV_COMMAND":"01"}""",
            """{"EMV_PROTOCOL_STATE":null}""",
            """{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","NAMED_COMMAND_BLOCKS":{"CONFIGURATION":{}}}""",
            """{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","NAMED_COMMAND_BLOCKS":{"A":{"COMMANDS":[{"HEX":"01[]"}]}}}""",
            """{"EMV_PROTOCOL_STATE":"X","EMV_COMMANDS":"not an array"}""",
        ).forEach { json ->
            try {
                ConfigurationParser().read(JsonObject2(json))
                throw AssertionError("accepted $json")
            } catch (expected: IOException) {
            }
        }
    }
}
