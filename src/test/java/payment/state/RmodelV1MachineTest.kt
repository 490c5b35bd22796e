package payment.state

import android.os.Looper
import apdu.FrameWriter
import apdu.Packet
import apdu.PlainContainer
import app.cardreader.session.ActiveState
import app.cardreader.session.IdleState
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.CharacteristicSnapshot
import bluetooth.GattService
import bluetooth2.Characteristic
import io.DataChunk
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.state.ReaderStateMachine.ReaderState

/** R2: the Datecs V1 protocol machine over its classic-link transport, and rules of its reducer. */
@RunWith(RobolectricTestRunner::class)
class RmodelV1MachineTest {

    private val address = "00:11:22:33:44:77"

    /** The V1 reader at the far end of the link: what the app wrote to it and what it answers. */
    private class ReaderLink(override val address: String) : BluetoothSocket2, GattService, Characteristic {
        val written = LinkedBlockingQueue<ByteArray>()
        val replies = LinkedBlockingQueue<ByteArray>()
        override val uuid = sppUuid
        override val services: List<GattService> get() = listOf(this)
        override fun getCharacteristics(): List<CharacteristicSnapshot> = listOf(this)
        override fun openStream() = object : ByteSink {
            override fun write(chunk: DataChunk) { written.add(chunk.slice(0, chunk.size)) }
            override fun close() {}
        }
        override fun openReader() = object : ByteSource {
            override fun read(): DataChunk? = replies.take().let { if (it.isEmpty()) null else DataChunk.of(it) }
            override fun close() { replies.add(ByteArray(0)) }
        }
        override fun setMtu(mtu: Int) {}
        override fun onLinkStateChanged(newState: Int) {}
        override fun setShutdownListener(listener: (() -> Unit)?) {}
        override fun close() {}
    }

    private fun <T> LinkedBlockingQueue<T>.awaitFirst(check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 5000
        val seen = mutableListOf<T>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (check(next)) return next
            seen.add(next)
        }
        throw AssertionError("nothing matched in $seen")
    }

    private fun reply(request: ByteArray, vararg payload: Int): ByteArray {
        val sent = PlainContainer(request)
        return FrameWriter(sent.type, sent.tag).withPayload(ByteArray(payload.size) { payload[it].toByte() }).build().bytes
    }

    @Test
    fun connectsToTheReaderAndReadsItsInfo() {
        val link = ReaderLink(address)
        val machine = PaymentStateMachine(link, "reader-v1", Dispatcher.create("rmodel-v1"), ReaderTransport(address, Dispatcher.create("rmodel-v1-link")))
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rmodel-v1-observer"))

        machine.onEvent(ActiveState.INSTANCE)
        // attached, the transport's Disconnected starts the connect; once the link is up the reader is Unknown
        states.awaitFirst { it is ReaderState.Unknown }

        // the session asks for the reader's info: the machine sends the 257 request
        machine.onEvent(IdleState.INSTANCE)
        val request = link.written.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request sent")
        assertEquals(257, PlainContainer(request).tag)

        // serial (tag 3), software version (tag 1) and firmware (tag 9)
        link.replies.add(reply(request, 0x03, 4, 0, 0, 1, 0, 0x01, 4, 1, 2, 3, 4, 0x09, 4, 5, 6, 7, 8))
        val known = states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured
        assertEquals("0000000256", known.card.serial)
        assertEquals("reader-v1", known.card.name)
        assertEquals("1.2.3.4", known.card.software.softwareVersionName)
        assertEquals("5.6.7.8", known.card.software.firmwareVersion)
    }

    @Test
    fun reducerRulesOfTheConnectionStates() {
        val link = ReaderLink(address)
        val machine = PaymentStateMachine(link, "reader-v1", Dispatcher.create("rmodel-v1-rules"), ReaderTransport(address, Dispatcher.create("rmodel-v1-rules-link")))
        val ready = PaymentStateMachine.Action2.SetReady("Ready")

        // while the link is not up, an action the state does not take is dropped
        assertTrue(machine.reduce(ReaderState.Disconnected, ready) === ReaderState.Disconnected)
        // once connected it is an error
        try {
            machine.reduce(ReaderState.Unknown, ready)
            fail("accepted")
        } catch (expected: PaymentStateMachine.UnsupportedActionError) {
        }
        // a transport drop in a connected state leaves the reader disconnected; a disconnect request starts disconnecting
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.TransportDisconnected) === ReaderState.Disconnected)
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.Disconnect) === ReaderState.Disconnecting)
        assertTrue(machine.reduce(ReaderState.Disconnected, PaymentStateMachine.Action2.Disconnect) === ReaderState.Disconnected)

        // a reply whose checksum does not hold ends the session
        val frame = FrameWriter(2, 257).withPayload(byteArrayOf(1, 2)).build().bytes
        frame[frame.size - 1] = (frame[frame.size - 1] + 1).toByte()
        val broken: Packet = PlainContainer(frame)
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.Response(null, broken)) === ReaderState.Disconnecting)
        // a failed reader-info reply makes the reader invalid
        val failed = FrameWriter(2, 257).build().bytes.also { it[3] = 1; it[it.size - 1] = app.connection.Lrc.checksum(it, 0, it.size - 1) }
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine.Action2.Response(null, PlainContainer(failed))) === ReaderState.Invalid)
    }
}
