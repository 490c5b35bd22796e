package payment.state

import android.os.Looper
import apdu.FrameWriter
import apdu.Packet
import apdu.StreamPacketReader
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.ByteSink
import bluetooth.ByteSource
import io.DataChunk
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.bluetooth.CardReaderV1StandIn
import payment.state.ConnectionController.ConnectionCommand
import payment.state.ConnectionController.ConnectionState

/** R2: the V1 reader transport over the classic SPP link, and the rules of its exchange states. */
@RunWith(RobolectricTestRunner::class)
class RmodelReaderTransportTest {

    private val address = "00:11:22:33:44:66"

    private fun frame(type: Int, id: Int, vararg payload: Int): Packet =
        FrameWriter(type.toShort(), id).withPayload(ByteArray(payload.size) { payload[it].toByte() }).build()

    private fun <T> LinkedBlockingQueue<T>.awaitFirst(check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 30_000
        val seen = mutableListOf<T>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (check(next)) return next
            seen.add(next)
        }
        throw AssertionError("no such state after $seen")
    }

    @Test
    fun sendsAFrameToTheReaderAndTakesItsReply() {
        val reader = CardReaderV1StandIn()
        val transport = ReaderTransport(address, Dispatcher.create("rmodel-transport"))
        val states = LinkedBlockingQueue<ConnectionState>()
        transport.state.addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rmodel-observer"))

        transport.submit(ConnectionCommand.Connect("reader", classicLink(address, reader)))
        states.awaitFirst { it is ConnectionState.Ready }

        // the card-presence request goes over the link; the reader answers with a frame of the same type: the exchange ends and the link is ready again
        transport.submit(ConnectionCommand.Send(frame(0x21, 258)))
        states.awaitFirst { it is ConnectionState.Sent }
        val received = states.awaitFirst { it is ConnectionState.Received } as ConnectionState.Received
        assertEquals(0x21.toShort(), received.secondMessage.type)
        assertEquals(listOf(258), reader.received)
        assertNotNull(states.awaitFirst { it is ConnectionState.Ready })

        transport.submit(ConnectionCommand.Disconnect)
        states.awaitFirst { it is ConnectionState.Disconnected }
    }

    /** The reader's Disconnect while its link still opens ends in Disconnected, so the next Connect connects it again. */
    @Test
    fun aDisconnectWhileConnectingLetsTheReaderConnectAgain() {
        val reader = CardReaderV1StandIn()
        val link = classicLink(address, reader)
        val opened = java.util.concurrent.CountDownLatch(1)
        // the link's services are found only once the Disconnect is in
        val slowLink = object : bluetooth.BluetoothSocket2 by link {
            override val services: List<bluetooth.GattService>
                get() {
                    opened.await()
                    return link.services
                }
        }
        val transport = ReaderTransport(address, Dispatcher.create("rmodel-reconnect"))
        val states = LinkedBlockingQueue<ConnectionState>()
        transport.state.addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rmodel-reconnect-observer"))

        transport.submit(ConnectionCommand.Connect("reader", slowLink))
        states.awaitFirst { it is ConnectionState.Connecting }
        transport.submit(ConnectionCommand.Disconnect)
        states.awaitFirst { it is ConnectionState.Disconnecting }
        opened.countDown()
        states.awaitFirst { it is ConnectionState.Disconnected }

        transport.submit(ConnectionCommand.Connect("reader", link))
        states.awaitFirst { it is ConnectionState.Ready }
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
