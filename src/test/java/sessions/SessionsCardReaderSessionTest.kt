package sessions

import app.cardreader.session.CardReader
import app.cardreader.session.ActiveState
import app.cardreader.session.ClosedState
import app.connection.ConnectionState
import app.connection.Timing
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import app.update.storage.ReaderStore
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.Result2
import card.reader.TlvMessage
import app.reader.update.ReaderCommand
import app.reader.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.state.ReaderStateMachine.ReaderState.DeepSleep
import payment.state.ReaderStateMachine.ReaderState.UpdateBatching
import payment.state.ReaderStateMachine.ReaderState.UpdateFailed
import update.UpdateError

/** R2: a reader's session follows its machine's states and keeps the reader connected. */
@RunWith(RobolectricTestRunner::class)
class SessionsCardReaderSessionTest {

    private val scheduled = mutableListOf<Pair<String, () -> Unit>>()
    private val cancelled = mutableListOf<String>()
    private val dispatcher = object : Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {
            scheduled.add("$tag ${unit.toMillis(delay)}" to task)
        }
        override fun cancel(tag: String) { cancelled.add(tag) }
    }

    private class Machine : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(object : ReaderState {})
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any? = { throw UnsupportedOperationException(it) }): T =
        java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    private fun session(update: DescriptorUpdateResult) = proxy<ReaderSession> {
        when (it) {
            "getSubtype" -> update
            "getReaderState" -> Result2.Success2(80)
            else -> throw UnsupportedOperationException(it)
        }
    }

    private val card = CardReaderInfo(ReaderModel.DatecsV2, "Reader", ReaderColor.values()[0], "SN1",
        Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))
    private val entry = app.device.status.ConfigEntry(5L, "2.1", "fw-9", app.device.status.PinBypassSupport.Unknown,
        app.device.status.SoftwareUpdateState.Necessary, emptyMap())

    private val transitions = mutableListOf<String>()
    private val machine = Machine()
    private val reader = CardReader.create("r1", card, machine, proxy<ReaderStore>(), proxy(), { previous, current ->
        transitions.add("$previous -> $current") }, dispatcher)

    private fun current(): ConnectionState {
        var value: ConnectionState? = null
        val observer = object : Observer<ConnectionState> { override fun onEvent(state: ConnectionState) { value = state } }
        reader.state.addObserverWithContext(observer, dispatcher)
        reader.state.removeObserver(observer)
        return value!!
    }

    @Test
    fun aDisconnectedReaderIsAskedToConnectOneSecondLater() {
        machine.enter(object : ReaderState.Idle {})
        assertEquals(listOf("reconnect-task-r1"), cancelled)
        assertEquals("reconnect-task-r1 1000", scheduled.single().first)
        scheduled.single().second()
        assertEquals(listOf<ReaderEvent>(ActiveState.INSTANCE), machine.events)

        machine.enter(DeepSleep)
        assertTrue(current() is ConnectionState.Sleeping)
        assertEquals(listOf("Disconnected -> Disconnected", "Disconnected -> Sleeping"), transitions)
    }

    @Test
    fun updateStatesShowProgressAndFailureOnTheConnection() {
        val step = TlvMessage.FACTORY.createFrom("0102", true)
        // 17 of the update's 40 steps sent
        val sent = ReaderUpdateStatus.InProgress(List(17) { ByteArray(0) }, List(40) { step }, ReaderCommand(5L, "ctx", step, null))
        machine.enter(UpdateBatching(card, session(sent), entry, emptyList(), null))
        val progress = current() as ConnectionState.Connected
        assertEquals(42.5, (progress.link as Timing.Interval).ratio, 0.0)
        assertEquals(80, (progress.session as Result2.Success2).value)

        machine.enter(UpdateFailed(card, session(DescriptorUpdateResult.None), entry, UpdateError.NetworkError))
        val failed = current() as ConnectionState.Connected
        assertEquals(UpdateError.NetworkError, (failed.link as Timing.Sample).sample)
    }

    @Test
    fun anAbortedSessionDisconnectsForGoodAndIgnoresTheReader() {
        reader.dispatch(CardReader.CardReaderEvent.Abort)
        assertEquals(listOf<ReaderEvent>(ClosedState.INSTANCE), machine.events)
        val aborted = current() as ConnectionState.Disconnected
        assertTrue(aborted.keepAlive)

        machine.enter(DeepSleep)
        reader.dispatch(CardReader.CardReaderEvent.Resume)
        assertTrue(current() === aborted)
        assertTrue("no reconnect for a permanent disconnect", scheduled.isEmpty())
    }
}
