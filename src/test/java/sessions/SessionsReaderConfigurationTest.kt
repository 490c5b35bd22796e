package sessions

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardreader.configurator.CardReaderRegistry
import app.cardreader.configurator.CardReadingFailed
import app.cardreader.configurator.CardReadingStarted
import app.cardreader.configurator.ReaderConfigurationRegistry
import card.reader.ReaderConfigEvent
import app.cardreader.configurator.ConfigError
import app.cardreader.configurator.ConfigurationEvent
import app.cardreader.configurator.FetchRequest
import app.cardreader.configurator.TerminalConfig
import app.cardreader.configurator.ValidationRequest
import app.device.status.ConfigEntry
import app.device.status.PinBypassSupport
import app.device.status.SoftwareUpdateState
import app.observable.MutableValue
import app.observable.Observable
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import app.update.storage.ConfigStore
import app.update.storage.SqliteDatabase
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.Message2
import card.reader.ReaderEvent
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import card.reader.Translations
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** R3: the configuration registry answers a reader's configuration states from the store or the account. */
@RunWith(RobolectricTestRunner::class)
class SessionsReaderConfigurationTest {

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

    private val appInfo = object : AppInfo {
        override val appId = "driver"
        override fun appKey() = "key"
        override fun userAgent() = "agent"
        override fun appVersion() = "1.0"
        override fun locale() = "en"
        override fun sdkVersion() = "2.4.1"
        override fun versionCode() = 1
    }

    private class Reader : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(object : ReaderState {})
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private val software = ReaderSoftwareInfo(7, "2.1", "fw-9")
    private val card = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(true, false, false, false, false), software)

    private fun store(): ConfigStore {
        val helper = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "sessions-config.db", null, 4) {
            override fun onCreate(db: SQLiteDatabase) = ConfigStore.SCHEMA.createTable(db)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = ConfigStore.SCHEMA.upgrade(db, oldVersion, newVersion)
        }
        return ConfigStore.SCHEMA.create(SqliteDatabase { helper.writableDatabase })
    }

    private fun registry(store: ConfigStore, user: Observable<UserConfig?>) = CardReaderRegistry(
        store, unused(), appInfo, BluetoothConfig, unused(), user, texts, now)

    /** A part these paths never reach: the network and the location. */
    private inline fun <reified T> unused(): T = java.lang.reflect.Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> throw UnsupportedOperationException() } as T

    private class Fetch(override val request: CardReaderInfo) : FetchRequest {
        override val busService: TerminalConfig get() = throw UnsupportedOperationException()
    }

    @Test
    fun aStoredConfigurationOfTheSameSoftwareIsReusedForTheSignedInUser() {
        val user = qrc.merchant()
        val configStore = store()
        val entry = ConfigEntry.create(BluetoothConfig.clock().nowMillis(), software,
            mapOf("CONFIGURATION" to Message2.FACTORY.create(listOf(TlvMessage.FACTORY.createFrom("0102", true)), "ctx")),
            SoftwareUpdateState.UpToDate, PinBypassSupport.Supported)
        configStore.putConfiguration("v2", user.userUUID, user.hashCode().toString(), 22, entry)

        val reader = Reader()
        registry(configStore, MutableValue.create<UserConfig?>(UserConfig(user, TransactionConfig(emptyMap(), 0, emptySet()))))
            .onReaderConnected("v2", ReaderModel.DatecsV2, reader)
        reader.enter(Fetch(card))
        val done = reader.events.single() as ConfigurationEvent.Done
        assertEquals(entry.updateTime, done.result.updateTime)
        assertArrayEquals(entry.commands, done.result.commands)
    }

    @Test
    fun withoutASignedInUserTheReaderIsToldToAuthenticate() {
        val reader = Reader()
        registry(store(), MutableValue.create<UserConfig?>(null)).onReaderConnected("v1", ReaderModel.DatecsV1, reader)
        reader.enter(Fetch(card))
        val failed = reader.events.single() as ConfigurationEvent.Failed
        assertEquals(ConfigError.AuthRequired, failed.error)
        assertEquals("text-" + app.connection.ErrorKeys.GENERIC, failed.tag)
    }

    @Test
    fun aBatchSendsTheNextCommandUntilEveryReplyIsIn() {
        val reader = Reader()
        registry(store(), MutableValue.create<UserConfig?>(null)).onReaderConnected("v1", ReaderModel.DatecsV1, reader)
        val commands = listOf(TlvMessage.FACTORY.createFrom("0102", true), TlvMessage.FACTORY.createFrom("0304", true))
        val replies = mutableListOf(byteArrayOf(9))
        val batch = object : ValidationRequest {
            override val commands get() = replies.toList()
            override val expected: List<Any> = commands
            override val context = "ctx"
        }
        reader.enter(batch)
        assertArrayEquals(commands[1].builder().build(), (reader.events[0] as ConfigurationEvent.BatchCommand).command.build())
        replies.add(byteArrayOf(8))
        reader.enter(object : ValidationRequest by batch {})
        val result = reader.events[1] as ConfigurationEvent.BatchResult
        assertEquals(2, result.results.size)
        assertSame("ctx", result.conversationContext)
    }

    @Test
    fun configurationStartAndItsEndAreTrackedOncePerRun() {
        val tracked = mutableListOf<EventRecord>()
        val registry = ReaderConfigurationRegistry(EventTracker2 { tracked.add(it as EventRecord) }, now, appInfo)
        val reader = Reader()
        registry.onReaderConnected("v2", ReaderModel.DatecsV2, reader)
        val started = object : CardReadingStarted { override fun getCard() = this@SessionsReaderConfigurationTest.card }
        val finished = object : ReaderConfigEvent.ConfigurationFinished { override fun getCard() = this@SessionsReaderConfigurationTest.card }
        val failed = object : CardReadingFailed {
            override fun getCard() = this@SessionsReaderConfigurationTest.card
            override val error = ConfigError.BackendError
        }
        reader.enter(started)
        reader.enter(started)
        reader.enter(failed)
        reader.enter(finished)
        // A repeated start and a finish after a failure are not reported.
        assertEquals(listOf("Started", "Failed"), tracked.map { it.value })
        assertEquals("SN1", tracked[0].payload.getString("serialNumber"))
        assertEquals("2.4.1", tracked[0].payload.getString("sdkVersionV2"))
        assertEquals("BackendError", tracked[1].payload.getString("error"))
        assertEquals("Configuration", tracked[1].action)
        registry.onReaderDisconnected("v2")
        reader.enter(started)
        assertEquals(2, tracked.size)
    }
}
