package app.cardpayment.statemachine

import app.cardreader.session.ActiveState
import app.cardreader.session.IdleState
import app.connection.Lrc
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
import v1.AccessibilityService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TouchV1MachineTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = AccessibilityService.get(app)
    private val states = CopyOnWriteArrayList<card.reader.ReaderState>()
    private val written = CopyOnWriteArrayList<ByteArray>()

    /** The TouchV1 machine as CardReaderImpl builds it, over the terminal's pinpad link. */
    private fun machine(): CardPaymentStateMachine {
        val accessibility = AccessibilityController(service, app, RectReader.createRectReader(app), BluetoothConfig.clock())
        val transport = ReaderTouchV1TransportImpl(Dispatcher.create("touch-transport"), accessibility)
        return CardPaymentStateMachine("TouchV1", { emptyList() }, { emptyList() }, Dispatcher.create("touch-machine"), transport).also {
            it.getState().addObserverWithContext(Observer { s -> states += s }, Dispatcher.create("touch-test"))
        }
    }

    private fun tag(frame: ByteArray) = (frame[1].toInt() and 0xFF shl 8) or (frame[2].toInt() and 0xFF)

    /** The reader's answer to [request]: same sequence number and tag, the given status and payload. */
    private fun reply(request: ByteArray, status: Int = 0, vararg payload: Int): ByteArray {
        val bytes = byteArrayOf(request[0], request[1], request[2], status.toByte(), 0, payload.size.toByte()) + payload.map { it.toByte() } + 0
        bytes[bytes.size - 1] = Lrc.checksum(bytes, 0, bytes.size - 1)
        return bytes
    }

    private fun await(check: (card.reader.ReaderState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (states.lastOrNull()?.let(check) != true) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("state stays ${states.lastOrNull()}")
            Thread.sleep(10)
        }
    }

    /** R2 (TouchV1): the session's connect attaches the machine, opens the link and resets the reader (0x403); its info is read (257). */
    @Test
    fun connectOpensTheLinkAndResetsTheReader() {
        service.attachReader { request ->
            written += request
            // serial (tag 3), software version (tag 1) and firmware (tag 9)
            when (tag(request)) { 0x403 -> listOf(reply(request)); 257 -> listOf(reply(request, 0, 3, 4, 0, 0, 1, 0, 1, 4, 1, 2, 3, 4, 9, 4, 5, 6, 7, 8)); else -> emptyList() }
        }
        val machine = machine()

        machine.onEvent(ActiveState.INSTANCE)
        await { it === ReaderState.Unknown }

        assertTrue(states.any { it === ReaderState.AttachedToTransport })
        assertTrue(states.any { it is ReaderState.Connecting })
        assertTrue(states.any { it === ReaderState.ResetState })
        assertEquals(listOf(0x403), written.map { tag(it) })

        // the session's timed-out command (IdleState) asks the reader's info: the reader is known, not yet configured
        machine.onEvent(IdleState.INSTANCE)
        await { it is ReaderState.NotConfigured }
        assertEquals("0000000256", (states.last() as ReaderState.NotConfigured).card.serial)
        assertEquals(listOf(0x403, 257), written.map { tag(it) })
    }
}
