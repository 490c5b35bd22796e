package sessions

import app.reader.update.ReaderCommand
import app.reader.update.ReaderUpdateAction
import app.reader.update.ReaderUpdateStatus
import app.reader.update.ReaderUpdater
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import card.reader.Flags
import card.reader.ReaderEvent
import card.reader.ReaderSession
import card.reader.ReaderSoftwareInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import card.reader.TlvMessage
import app.observable.MutableValue
import app.observable.Observable
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.state.ReaderStateMachine

/** R4: the reader updater answers the machine's update states with the next firmware step. */
@RunWith(RobolectricTestRunner::class)
class SessionsReaderUpdaterTest {

    private val delayed = mutableListOf<String>()
    private val now = object : Dispatcher {
        override fun post(task: () -> Unit) = task()
        override fun dispatch(task: () -> Unit) = task()
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) { delayed.add("$tag $delay"); task() }
        override fun cancel(tag: String) {}
    }

    private class Reader : ReaderStateListener {
        val machineState: MutableValue<ReaderState> = MutableValue.create(object : ReaderState {})
        val events = mutableListOf<ReaderEvent>()
        override fun onEvent(event: ReaderEvent): Boolean = events.add(event)
        override fun getState(): Observable<ReaderState> = machineState
        fun enter(state: ReaderState) = machineState.update { state }
    }

    private inline fun <reified T> proxy(crossinline answer: (String) -> Any? = { throw UnsupportedOperationException(it) }): T =
        java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    private fun session(status: Any) = proxy<ReaderSession> { if (it == "getSubtype") status else throw UnsupportedOperationException(it) }

    private fun card(model: ReaderModel) = CardReaderInfo(model, "Reader", ReaderColor.values()[0], "SN1",
        Flags(true, false, false, false, false), ReaderSoftwareInfo(7, "2.1", "fw-9"))

    private val steps = listOf(TlvMessage.FACTORY.createFrom("0102", true), TlvMessage.FACTORY.createFrom("0304", true))
    private val closing = TlvMessage.FACTORY.createFrom("0506", true)

    private val entry = app.device.status.ConfigEntry(5L, "2.1", "fw-9", app.device.status.PinBypassSupport.Unknown,
        app.device.status.SoftwareUpdateState.Necessary, emptyMap())

    private fun updater() = ReaderUpdater(proxy(), proxy(), proxy(), proxy(), proxy(), now)

    @Test
    fun eachBatchSendsTheNextStepThenTheReadersClosingCommand() {
        val reader = Reader()
        updater().onReaderConnected("v1", ReaderModel.DatecsV1, reader)
        val command = ReaderCommand(5L, "ctx", closing, null)
        reader.enter(ReaderStateMachine.ReaderState.UpdateBatch(card(ReaderModel.DatecsV1),
            session(ReaderUpdateStatus.InProgress(listOf(byteArrayOf(1)), steps, command)), entry))
        assertArrayEquals(steps[1].builder().build(), (reader.events[0] as ReaderUpdateAction.SendPacket).packetBuilder.build())

        reader.enter(ReaderStateMachine.ReaderState.UpdateBatch(card(ReaderModel.DatecsV1),
            session(ReaderUpdateStatus.InProgress(listOf(byteArrayOf(1), byteArrayOf(2)), steps, command)), entry))
        assertArrayEquals(closing.builder().build(), (reader.events[1] as ReaderUpdateAction.Complete).packetBuilder.build())

        reader.enter(ReaderStateMachine.ReaderState.UpdateApplying(card(ReaderModel.DatecsV1), session(Unit), entry))
        assertSame(ReaderUpdateAction.Retry, reader.events[2])
        assertEquals("the V1 reader gets its steps at once", emptyList<String>(), delayed)
    }

    @Test
    fun aV2ReaderGetsEachStepAfterAPause() {
        val reader = Reader()
        updater().onReaderConnected("v2", ReaderModel.DatecsV2, reader)
        reader.enter(ReaderStateMachine.ReaderState.UpdateBatch(card(ReaderModel.DatecsV2),
            session(ReaderUpdateStatus.InProgress(emptyList(), steps, ReaderCommand(5L, "ctx", closing, null))), entry))
        assertEquals(listOf("batch-delay-task-v2 750"), delayed)
        assertArrayEquals(steps[0].builder().build(), (reader.events.single() as ReaderUpdateAction.SendPacket).packetBuilder.build())
    }
}
