package payment.state

import apdu.FrameWriter
import apdu.Packet
import apdu.Request
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.CharacteristicSnapshot
import bluetooth.GattService
import bluetooth.ReadCharacteristic
import bluetooth.WriteCharacteristic
import io.DataChunk
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.state.SessionController.SessionCommand
import payment.state.SessionController.SessionState

/** R2: the V2 reader link (power and RX/TX characteristics) run by ReaderV2Transport against a plain reader. */
@RunWith(RobolectricTestRunner::class)
class ReaderV2TransportTest {

    /** A link end: what the reader sends is queued here until the transport reads it. */
    private class Pipe : ByteSource, ByteSink {
        val chunks = LinkedBlockingQueue<Any>()
        override fun read(): DataChunk? = chunks.take().let { it as? DataChunk }
        override fun write(chunk: DataChunk) { chunks.put(chunk) }
        override fun close() { chunks.put(Unit) }
    }

    private class Characteristic(
        override val uuid: UUID,
        val fromReader: Pipe = Pipe(),
        val toReader: Pipe = Pipe()
    ) : ReadCharacteristic, WriteCharacteristic {
        override fun openReader(): ByteSource = fromReader
        override fun openStream(): ByteSink = toReader
        override fun close() {}
    }

    private val powerStatus = Characteristic(firstUuid)
    private val powerEvents = Characteristic(secondUuid)
    private val rx = Characteristic(thirdUuid)
    private val tx = Characteristic(fourthUuid)

    private val reader = object : BluetoothSocket2 {
        override val address = "00:11:22:33:44:66"
        override val services: List<GattService> = listOf(object : GattService {
            override val uuid: UUID = fifthUuid
            override fun getCharacteristics(): List<CharacteristicSnapshot> = listOf(powerStatus, powerEvents, rx, tx)
            override fun close() {}
        })
        override fun setShutdownListener(listener: (() -> Unit)?) {}
    }

    private val states = LinkedBlockingQueue<SessionState>()
    private val dispatcher = Dispatcher.create("r2-v2-test")
    private val transport = ReaderV2Transport("r2-v2", dispatcher).also {
        it.state.addObserverWithContext(Observer { state -> states.put(state) }, Dispatcher.create("r2-v2-observer"))
    }

    private fun awaitState(name: String): SessionState {
        while (true) {
            val state = states.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no $name state")
            if (state.toString() == name) return state
        }
    }

    private fun packet(type: Int, vararg payload: Int): Packet =
        FrameWriter(type.toShort(), 1).withPayload(ByteArray(payload.size) { payload[it].toByte() }).build()

    private fun connect() {
        powerStatus.fromReader.write(DataChunk.of(byteArrayOf(0x30)))
        transport.submit(SessionCommand.Connect("r2-v2", reader))
        awaitState("ConnectedToPw")
        powerEvents.fromReader.write(DataChunk.of(byteArrayOf(49)))
        awaitState("ConnectedToRx")
    }

    @Test
    fun requestIsSentOverTxAndTheReaderReplyIsReceivedOverRx() {
        connect()
        val request = packet(0x21, 0x01, 0x02)
        transport.submit(SessionCommand.Send(request, true))
        awaitState("Sent")

        val written = tx.toReader.chunks.poll(30, TimeUnit.SECONDS) as DataChunk
        assertArrayEquals(request.encrypt(null, 0).bytes, written.toByteArray())

        // the reply of the same type is framed the way the reader frames it, sent in two chunks
        val reply = Request.factory.createUnsigned(packet(0x21, 0x09).bytes, 0, packet(0x21, 0x09).bytes.size).bytes
        rx.fromReader.write(DataChunk.of(reply, 0, 4))
        rx.fromReader.write(DataChunk.of(reply, 4))
        val received = awaitState("Received") as SessionState.Received
        assertEquals(request, received.firstMessage)
        assertEquals(0x09.toByte(), received.secondMessage[0])
        awaitState("ConnectedToRx")
    }

    @Test
    fun wakeUpAnswerIsWrittenToThePowerLinkAndTheSessionWaitsForPowerAgain() {
        powerStatus.fromReader.write(DataChunk.of(byteArrayOf(0x30, 0x07)))
        transport.submit(SessionCommand.Connect("r2-v2", reader))
        awaitState("ConnectedToPw")
        powerEvents.fromReader.write(DataChunk.of(byteArrayOf(48)))
        val awaiting = awaitState("AwaitingForPower") as SessionState.AwaitingForPower
        assertArrayEquals(byteArrayOf(0x30, 0x07), awaiting.wakeUpPayload)

        transport.submit(SessionCommand.WakeUp(byteArrayOf(0x55)))
        awaitState("WakingUp")
        val written = powerStatus.toReader.chunks.poll(30, TimeUnit.SECONDS) as DataChunk
        assertArrayEquals(byteArrayOf(0x55), written.toByteArray())
        awaitState("AwaitingForPower")
    }

    @Test
    fun replyWithBadChecksumDropsTheRxLinkAndTheSessionEndsOnDisconnect() {
        connect()
        transport.submit(SessionCommand.Send(packet(0x21), true))
        awaitState("Sent")
        val reply = Request.factory.createUnsigned(packet(0x21).bytes, 0, packet(0x21).bytes.size).bytes
        reply[reply.size - 1] = (reply.last() + 1).toByte()
        rx.fromReader.write(DataChunk.of(reply))
        awaitState("DisconnectingFromRx")
        // the RX thread ends once its link is closed, and the session falls back to the power link
        awaitState("DisconnectingFromPw")
        awaitState("Disconnected")
    }

    @Test
    fun requestMadeAsTheReadersOwnEventComesInIsWritten() {
        connect()
        // the transport's thread held while the reader's event (type 0: a card taken out) is read and a request is made
        val held = java.util.concurrent.CountDownLatch(1)
        dispatcher.post { held.await() }
        rx.fromReader.write(DataChunk.of(Request.factory.createUnsigned(packet(0).bytes, 0, packet(0).bytes.size).bytes))
        while (rx.fromReader.chunks.isNotEmpty()) Thread.sleep(10)
        Thread.sleep(200)
        val request = packet(0x23)
        transport.submit(SessionCommand.Send(request, true))
        held.countDown()
        val written = tx.toReader.chunks.poll(30, TimeUnit.SECONDS) as DataChunk?
        assertArrayEquals(request.encrypt(null, 0).bytes, written?.toByteArray())
    }

    @Test
    fun unacknowledgedRequestIsDoneOnceWritten() {
        connect()
        val request = packet(0x22)
        transport.submit(SessionCommand.Send(request, false))
        awaitState("Sent")
        // an unacknowledged request is done once written
        awaitState("ConnectedToRx")
    }
}
