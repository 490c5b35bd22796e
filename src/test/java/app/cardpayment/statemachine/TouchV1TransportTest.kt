package app.cardpayment.statemachine

import apdu.Packet
import app.cardpayment.statemachine.SocketController.ConnectionState
import app.cardpayment.statemachine.SocketController.SocketAction
import app.connection.Lrc
import app.observable.Observer
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import card.reader.AccessibilityMode
import card.reader.ContrastTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import v1.AccessibilityService
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TouchV1TransportTest {

    private val app = RuntimeEnvironment.getApplication()
    private val service = AccessibilityService.get(app)
    private val states = CopyOnWriteArrayList<ConnectionState>()

    /** The controller as CardReaderFactory builds it for a reader-capable terminal. */
    private val accessibility = AccessibilityController(service, app, RectReader.createRectReader(app), BluetoothConfig.clock())

    private fun frame(type: Int, status: Int = 0, vararg payload: Int): Packet {
        val bytes = byteArrayOf(type.toByte(), 0, 1, status.toByte(), 0, payload.size.toByte()) + payload.map { it.toByte() } + 0
        bytes[bytes.size - 1] = Lrc.checksum(bytes, 0, bytes.size - 1)
        return Packet.factory.create(bytes, 0, bytes.size)
    }

    private fun connected(dispatcher: Dispatcher = Dispatcher.create("touch-transport")): SocketController = ReaderTouchV1TransportImpl(dispatcher, accessibility).also {
        it.state.addObserverWithContext(Observer { s -> states += s }, Dispatcher.create("touch-test"))
        it.dispatch(SocketAction.Connect)
        await { it is ConnectionState.Ready }
    }

    private fun await(check: (ConnectionState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (states.lastOrNull()?.let(check) != true) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("state stays ${states.lastOrNull()}")
            Thread.sleep(10)
        }
    }

    /** R2 (TouchV1 link): the pinpad link opens, a command reaches the reader and its reply comes back. */
    @Test
    fun commandGoesToReaderAndReplyComesBack() {
        val written = CopyOnWriteArrayList<ByteArray>()
        service.attachReader { request -> written += request; listOf(frame(request[0].toInt(), 0, 0x42).bytes) }
        val transport = connected()

        val request = frame(0x21)
        transport.dispatch(SocketAction.Send(request))
        await { it is ConnectionState.Ready && states.any { s -> s is ConnectionState.Received } }

        val received = states.filterIsInstance<ConnectionState.Received>().single()
        assertSame(request, received.request)
        assertEquals(0x42.toByte(), received.response[0])
        assertEquals(request.bytes.toList(), written.single().toList())

        transport.dispatch(SocketAction.Disconnect)
        await { it === ConnectionState.Disconnected }
    }

    /** A command sent just as the reader tells something on its own (sequence 0) still reaches the reader, and its reply comes back. */
    @Test
    fun commandSentAsTheReaderTellsSomethingOnItsOwnReachesTheReader() {
        val written = CopyOnWriteArrayList<ByteArray>()
        service.attachReader { request -> written += request; listOf(frame(request[0].toInt(), 0, 0x42).bytes) }
        val dispatcher = Dispatcher.create("touch-transport")
        val transport = connected(dispatcher)

        // the link's thread is busy while the reader's own frame and then the command queue up behind it
        val busy = java.util.concurrent.CountDownLatch(1)
        dispatcher.post { busy.await() }
        service.sendFromReader(frame(0).bytes)
        Thread.sleep(300)
        val request = frame(0x21)
        transport.dispatch(SocketAction.Send(request))
        busy.countDown()
        await { it is ConnectionState.Ready && states.any { s -> s is ConnectionState.Received && s.request === request } }
        assertEquals(request.bytes.toList(), written.single().toList())
        transport.dispatch(SocketAction.Disconnect)
        await { it === ConnectionState.Disconnected }
    }

    /** While a command waits, a reply of another type is ignored; with no answer the command times out. */
    @Test
    fun otherRepliesAreIgnoredUntilTheCommandTimesOut() {
        service.attachReader { listOf(frame(0x30).bytes) }
        val transport = connected()

        transport.dispatch(SocketAction.Send(frame(0x21), timeout = 1))
        await { it is ConnectionState.Sent }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { it is ConnectionState.Ready && states.any { s -> s is ConnectionState.Timeout } }
        assertTrue(states.none { it is ConnectionState.Received })
        transport.dispatch(SocketAction.Disconnect)
        await { it === ConnectionState.Disconnected }
    }

    /** With no reader behind the link, a connect ends disconnected. */
    @Test
    fun noReaderEndsDisconnected() {
        service.attachReader(null)
        val transport = ReaderTouchV1TransportImpl(Dispatcher.create("touch-transport"), object : RefundsManager by accessibility {
            override fun waitFor(timeout: Long, unit: java.util.concurrent.TimeUnit) = accessibility.waitFor(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        })
        transport.state.addObserverWithContext(Observer { s -> states += s }, Dispatcher.create("touch-test"))
        transport.dispatch(SocketAction.Connect)
        await { it === ConnectionState.Disconnected && states.any { s -> s is ConnectionState.Connecting } }
    }

    /** The service's integer codes map to modes and contrast themes both ways. */
    @Test
    fun accessibilityCodesMapBothWays() {
        assertEquals(listOf(AccessibilityMode.HighContrast, AccessibilityMode.Speech), accessibility.availableAccessibilityModes())
        assertEquals(
            listOf(ContrastTheme.HighContrastWhiteOnBlack, ContrastTheme.HighContrastBlackOnYellow, ContrastTheme.HighContrastBlackOnWhite, ContrastTheme.HighContrastWhiteOnBlue),
            accessibility.availableConfigurationsForAccessibilityMode(AccessibilityMode.HighContrast)
        )
        accessibility.applyTouchAreas()
        assertTrue(service.config.touchMode && service.config.gestureMode && service.config.speechMode)
        accessibility.reset()
        assertTrue(!service.config.touchMode)
        accessibility.setDescription(7, "Pay")
        assertEquals("Pay", accessibility.getDescription(7))
    }
}
