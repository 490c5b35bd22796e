package app.cardpayment.statemachine

import app.cardreader.session.ActiveState
import app.cardreader.session.IdleState
import app.observable.Observer
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.state.ReaderStateMachine.ReaderState
import standin.v1.CardReaderTouchV1StandIn
import v1.AccessibilityService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TouchV1MachineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = AccessibilityService.get(app)
    private val states = CopyOnWriteArrayList<card.reader.ReaderState>()

    /** The TouchV1 machine as CardReaderImpl builds it, over the terminal's pinpad link. */
    private fun machine(): CardPaymentStateMachine {
        val accessibility = AccessibilityController(service, app, RectReader.createRectReader(app), BluetoothConfig.clock())
        val transport = ReaderTouchV1TransportImpl(Dispatcher.create("touch-transport"), accessibility)
        return CardPaymentStateMachine("TouchV1", { emptyList() }, { emptyList() }, Dispatcher.create("touch-machine"), transport).also {
            it.getState().addObserverWithContext(Observer { s -> states += s }, Dispatcher.create("touch-test"))
        }
    }

    private fun await(check: (card.reader.ReaderState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (states.lastOrNull()?.let(check) != true) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("state stays ${states.lastOrNull()}")
            Thread.sleep(10)
        }
    }

    /**
     * R2 (TouchV1): the session's connect attaches the machine, opens the link and resets the reader (1027); on the
     * session's timeout in Unknown the reader's info (257) is read: not configured yet.
     */
    @Test
    fun connectResetsTheReaderAndReadsItsInfo() {
        val reader = CardReaderTouchV1StandIn(256).apply { attach(app) }
        val machine = machine()

        machine.onEvent(ActiveState.INSTANCE)
        await { it === ReaderState.Unknown }
        machine.onEvent(IdleState.INSTANCE)
        await { it is ReaderState.NotConfigured }

        assertTrue(states.any { it === ReaderState.AttachedToTransport } && states.any { it is ReaderState.Connecting })
        assertEquals("0000000256", (states.last() as ReaderState.NotConfigured).card.serial)
        assertEquals(listOf(1027, 257), reader.received)
    }
}
