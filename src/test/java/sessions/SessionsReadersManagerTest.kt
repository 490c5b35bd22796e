package sessions

import analytics.dispatch.EventTracker2
import app.cardreader.session.ReaderController
import app.cardreader.session.ReaderController.ReaderEvent
import app.cardreader.session.ReaderController.ReaderState
import app.cardreader.session.readersCache
import app.http.NetworkClientFactory
import app.http.Result2
import app.observable.MutableValue
import app.observable.Observer
import app.sdk.info.AppInfo
import app.thread.Dispatcher
import app.update.storage.Storage
import auth.AuthClientFactory
import auth.UserConfigStore
import bluetooth.DeviceController
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderSoftwareInfo
import card.reader.Translations
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** R2: the readers manager the program builds restores the account's paired readers and keeps them in its state. */
@RunWith(RobolectricTestRunner::class)
class SessionsReadersManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    private val appInfo = object : AppInfo {
        override val appId = "driver"
        override fun appKey() = "key"
        override fun userAgent() = "agent"
        override fun appVersion() = "sessions-r2"
        override fun locale() = "en"
        override fun sdkVersion() = "2.4.1"
        override fun versionCode() = 1
    }

    private val texts = object : Translations {
        override fun translate(scope: Translations.TranslationScope, key: String, vararg args: Any) = key
        override fun translateById(scope: Translations.TranslationScope, id: Int, vararg args: Any) = "text-$id"
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any? = { throw UnsupportedOperationException(it) }): T =
        java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    // offline (Result2.Done): nothing is fetched from the payment backend
    private val offline = proxy<NetworkClientFactory> { if (it == "stateFlow") MutableStateFlow<Result2>(Result2.Done) else throw UnsupportedOperationException(it) }

    private fun reader(model: ReaderModel, serial: String) = CardReaderInfo(model, "Reader $serial", ReaderColor.values()[0], serial,
        Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))

    private fun account(vararg readers: String) = UserConfig(qrc.merchant(), TransactionConfig(emptyMap(), 0, setOf(*readers)))

    private fun await(state: AtomicReference<ReaderState>, check: (ReaderState?) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!check(state.get()) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun aSavedReaderIsStoredAndAForgottenOneIsDropped() {
        SessionsKeyStore.install()
        val config = MutableValue.create<UserConfig?>(account("com.zalsavel.reader.datecs.1"))
        val configs = object : UserConfigStore {
            override fun getCachedUserConfig() = config
            override fun fetchUserConfig() = throw UnsupportedOperationException()
            override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) = throw UnsupportedOperationException()
        }
        val controller = ReaderController.create(app, DeviceController.create(app), offline, appInfo, configs,
            proxy<AuthClientFactory>(), EventTracker2 { }, texts, object : LocationInfo { override val location = null })
        val state = AtomicReference<ReaderState>()
        controller.state.addObserverWithContext(Observer { state.set(it) }, Dispatcher.create("sessions-r2-save"))
        // started, stopped and started again before the first restore runs: its restore comes after the second loading ended
        val held = java.util.concurrent.CountDownLatch(1)
        Dispatcher.readersCache.post { held.await() }
        listOf(ReaderEvent.Start, ReaderEvent.Stop, ReaderEvent.Start).forEach(controller::dispatch)
        held.countDown()
        await(state) { it is ReaderState.Empty }

        // the pairing hands over a bonded reader's machine
        val machine = object : card.reader.ReaderStateListener {
            val machineState = MutableValue.create<card.reader.ReaderState>(object : card.reader.ReaderState {})
            override fun onEvent(event: card.reader.ReaderEvent) = true
            override fun getState(): app.observable.Observable<card.reader.ReaderState> = machineState
        }
        controller.dispatch(ReaderEvent.Save("00:11:22:33:44:77", reader(ReaderModel.DatecsV1, "SN7"), machine))
        await(state) { it is ReaderState.HasReaders }
        val store = Storage.FACTORY.create(app, appInfo.appVersion()).readerStore
        assertEquals(listOf("00:11:22:33:44:77"), store.readers.map { it.first })

        controller.dispatch(ReaderEvent.Forget("00:11:22:33:44:77"))
        await(state) { it is ReaderState.Empty }
        assertEquals(emptyList<String>(), store.readers.map { it.first })
    }

    @Test
    fun pairedReadersOfTheAccountsModelsAreRestoredOnStart() {
        SessionsKeyStore.install()
        // readers paired earlier: a V1 and a V2; the account takes V1 readers only
        Storage.FACTORY.create(app, appInfo.appVersion()).readerStore.apply {
            putReader("00:11:22:33:44:55", reader(ReaderModel.DatecsV1, "SN1"))
            putReader("00:11:22:33:44:66", reader(ReaderModel.DatecsV2, "SN2"))
        }
        val config = MutableValue.create<UserConfig?>(account("com.zalsavel.reader.datecs.1"))
        val configs = object : UserConfigStore {
            override fun getCachedUserConfig() = config
            override fun fetchUserConfig() = throw UnsupportedOperationException()
            override fun getUserConfigAsync(callback: (Result<UserConfig>) -> Unit) = throw UnsupportedOperationException()
        }
        val controller = ReaderController.create(app, DeviceController.create(app), offline, appInfo, configs,
            proxy<AuthClientFactory>(), EventTracker2 { }, texts, object : LocationInfo { override val location = null })
        val state = AtomicReference<ReaderState>()
        controller.state.addObserverWithContext(Observer { state.set(it) }, Dispatcher.create("sessions-r2"))

        controller.dispatch(ReaderEvent.Start)
        val deadline = System.currentTimeMillis() + 30_000
        while (state.get() !is ReaderState.HasReaders && System.currentTimeMillis() < deadline) Thread.sleep(10)

        val restored = state.get() as ReaderState.HasReaders
        assertEquals(listOf("00:11:22:33:44:55"), restored.readers.map { it.id })
        assertEquals(setOf("00:11:22:33:44:55"), restored.readersByName.keys)

        // another account (another user) reloads: its V2 reader replaces the V1 one; a V1 state change queued before the
        // reload runs comes in the Loading (it threw there, killing the shared readers thread)
        val held = java.util.concurrent.CountDownLatch(1)
        Dispatcher.readersCache.post { held.await() }
        config.update { UserConfig(qrc.merchant().copy(userUUID = "user-2"), TransactionConfig(emptyMap(), 0, setOf("com.zalsavel.reader.datecs.2"))) }
        Dispatcher.readersCache.post { controller.dispatch(ReaderEvent.ReaderStateChanged(restored.readers[0])) }
        held.countDown()
        while ((state.get() as? ReaderState.HasReaders)?.readers?.map { it.id } != listOf("00:11:22:33:44:66") &&
            System.currentTimeMillis() < deadline + 30_000) Thread.sleep(10)
        assertEquals(listOf("00:11:22:33:44:66"), (state.get() as ReaderState.HasReaders).readers.map { it.id })
    }
}
