package sessions

import android.app.Notification
import androidx.work.Configuration
import androidx.work.WorkManager
import app.cardreader.session.ReaderController
import app.cardreader.session.ReaderController.ReaderState
import app.connection.ConnectionState
import app.connection.Timing
import card.reader.Result2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import java.util.concurrent.atomic.AtomicReference
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderSoftwareInfo
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationProvider
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** R4: while a connected reader updates, the update controller keeps a progress notification and its worker scheduled. */
@RunWith(RobolectricTestRunner::class)
class SessionsUpdateControllerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val readers = MutableValue.create<ReaderState>(ReaderState.Initial)
    private val controller = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReaderController::class.java)) { _, method, _ ->
        if (method.name == "getState") readers else throw UnsupportedOperationException(method.name) } as ReaderController

    private val card = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))
    private val account = UserConfig(qrc.merchant(), TransactionConfig(emptyMap(), 0, emptySet()))

    private fun reader(link: Timing) = readers.update {
        ReaderState.HasReaders(account, listOf(ConnectionState.Connected("r1", card, Result2.Success2(80), link)), emptyMap())
    }

    private val shown = AtomicReference<UpdateState>()

    private fun await(check: (UpdateState?) -> Boolean): UpdateState? {
        val end = System.currentTimeMillis() + 30_000
        while (!check(shown.get()) && System.currentTimeMillis() < end) Thread.sleep(10)
        return shown.get()
    }

    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("work_name_update_notification").get()

    @Test
    fun updateProgressIsNotifiedUntilTheReaderLeavesTheUpdate() {
        try { WorkManager.getInstance(app) } catch (e: IllegalStateException) { WorkManager.initialize(app, Configuration.Builder().build()) }
        val update = UpdateController.create(app, controller, NotificationProvider.create(app))
        update.state.addObserverWithContext(Observer { shown.set(it) }, Dispatcher.create("sessions-r4"))

        reader(Timing.Interval(39.2, 60_000))
        val progress = await { it is UpdateState.Notify } as UpdateState.Notify
        assertEquals("r1", progress.tag)
        assertEquals(40, progress.notification.build().extras.getInt(Notification.EXTRA_PROGRESS))
        assertTrue(work().isNotEmpty())

        // the reader reboots into its new firmware: nothing left to show, the worker is let go
        reader(Timing.Running)
        assertEquals(UpdateState.Idle, await { it is UpdateState.Idle })
        assertTrue(work().all { it.state.isFinished })
    }
}
