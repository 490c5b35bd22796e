package payment.state

import android.os.Looper
import apdu.FrameWriter
import apdu.Packet
import apdu.StreamPacketReader
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.BluetoothSocket2
import bluetooth.CharacteristicSnapshot
import bluetooth.GattService
import bluetooth2.Characteristic
import io.DataChunk
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.state.ConnectionController.ConnectionCommand
import payment.state.ConnectionController.ConnectionState

/** R2: the V1 reader transport over the classic SPP link, and the rules of its exchange states. */
@RunWith(RobolectricTestRunner::class)
class RmodelReaderTransportTest {

    private val address = "00:11:22:33:44:66"

    private fun frame(type: Int, id: Int, vararg payload: Int): Packet =
        FrameWriter(type.toShort(), id).withPayload(ByteArray(payload.size) { payload[it].toByte() }).build()

    private fun <T> LinkedBlockingQueue<T>.awaitFirst(check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 5000
        val seen = mutableListOf<T>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (check(next)) return next
            seen.add(next)
        }
        throw AssertionError("no such state after $seen")
    }

    /** The reader at the far end of the classic link: its SPP service, what the app wrote, what it answers. */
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

    @Test
    fun sendsAFrameToTheReaderAndTakesItsReply() {
        val link = ReaderLink(address)
        val transport = ReaderTransport(address, Dispatcher.create("rmodel-transport"))
        val states = LinkedBlockingQueue<ConnectionState>()
        transport.state.addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rmodel-observer"))

        transport.submit(ConnectionCommand.Connect("reader", link))
        states.awaitFirst { it is ConnectionState.Ready }

        val request = frame(0x21, 0x0102, 0x01)
        transport.submit(ConnectionCommand.Send(request))
        states.awaitFirst { it is ConnectionState.Sent }
        assertArrayEquals(request.bytes, link.written.poll(5, TimeUnit.SECONDS))

        // the reader answers with a frame of the same type: the exchange ends and the link is ready again
        val reply = frame(0x21, 0x0102, 0x9F, 0x23, 0x01, 0x12)
        link.replies.add(reply.bytes)
        val received = states.awaitFirst { it is ConnectionState.Received } as ConnectionState.Received
        assertEquals(0x21.toShort(), received.secondMessage.type)
        assertNotNull(states.awaitFirst { it is ConnectionState.Ready })

        transport.submit(ConnectionCommand.Disconnect)
        states.awaitFirst { it is ConnectionState.Disconnected }
    }

    @Test
    fun aReplyOfAnotherTypeIsNotTakenAsTheAnswer() {
        val transport = ReaderTransport(address, Dispatcher.create("rmodel-rules"))
        val request = frame(0x21, 1, 0x01)
        val ready = ConnectionState.Ready(
            StreamPacketReader(object : ByteSource {
                override fun read(): DataChunk? = null
                override fun close() {}
            }),
            object : ByteSink {
                override fun write(chunk: DataChunk) {}
                override fun close() {}
            })
        val sent = transport.reduce(ready, ReaderTransport.Action2.Request(request, true)) as ConnectionState.Sent
        assertTrue(sent.acknowledged)

        val other = frame(0x30, 1, 0x01)
        assertTrue("another type keeps waiting", transport.reduce(sent, ReaderTransport.Action2.Response(other)) === sent)
        val reply = frame(0x21, 1, 0x02)
        val received = transport.reduce(sent, ReaderTransport.Action2.Response(reply)) as ConnectionState.Received
        assertTrue(received.firstMessage === request && received.secondMessage === reply)

        // a timeout for an earlier packet does not end the exchange; one for this packet does
        assertTrue(transport.reduce(sent, ReaderTransport.Action2.Timeout(other)) === sent)
        assertTrue(transport.reduce(sent, ReaderTransport.Action2.Timeout(request)) is ConnectionState.Timeout)
        // a second send while one waits for its reply is refused
        try {
            transport.reduce(sent, ReaderTransport.Action2.Request(other, true))
            throw IllegalStateException("accepted")
        } catch (expected: ReaderTransport.InvalidTransitionError) {
        }
    }
}
