package payment.state

import android.os.Looper
import apdu.FrameWriter
import apdu.PlainContainer
import apdu.Request
import apdu.EncryptedResponse
import apdu.Response
import app.cardreader.session.ActiveState
import app.cardreader.session.IdleState
import app.observable.MutableValue
import app.observable.Observer
import app.payment4.ConnectionController
import app.thread.Dispatcher
import app.update.storage.Cipher2
import app.update.storage.KeyManager
import bluetooth.BluetoothSocket2
import bluetooth.ByteSink
import bluetooth.ByteSource
import bluetooth.CharacteristicSnapshot
import bluetooth.GattService
import bluetooth.ReadCharacteristic
import bluetooth.WriteCharacteristic
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import io.DataChunk
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.state.ReaderStateMachine.ReaderState
import usb.transport.TransportUtil

/** R2: the Datecs V2 protocol machine over its link: connect, check the stored key, read the reader encrypted. */
@RunWith(RobolectricTestRunner::class)
class Rv2V2MachineTest {

    /** A link end: what the reader sends is queued here until the transport reads it. */
    private class Pipe : ByteSource, ByteSink {
        val chunks = LinkedBlockingQueue<Any>()
        override fun read(): DataChunk? = chunks.take().let { it as? DataChunk }
        override fun write(chunk: DataChunk) { chunks.put(chunk) }
        override fun close() { chunks.put(Unit) }
    }

    private class Characteristic(override val uuid: UUID, val fromReader: Pipe = Pipe(), val toReader: Pipe = Pipe()) :
        ReadCharacteristic, WriteCharacteristic {
        override fun openReader(): ByteSource = fromReader
        override fun openStream(): ByteSink = toReader
        override fun close() {}
    }

    private val powerStatus = Characteristic(firstUuid)
    private val powerEvents = Characteristic(secondUuid)
    private val rx = Characteristic(thirdUuid)
    private val tx = Characteristic(fourthUuid)

    private val reader = object : BluetoothSocket2 {
        override val address = "00:11:22:33:44:88"
        override val services: List<GattService> = listOf(object : GattService {
            override val uuid: UUID = fifthUuid
            override fun getCharacteristics(): List<CharacteristicSnapshot> = listOf(powerStatus, powerEvents, rx, tx)
            override fun close() {}
        })
        override fun setShutdownListener(listener: (() -> Unit)?) {}
    }

    /** The key stored at pairing: a byte-wise XOR, its check value 7 8 9. */
    private val storedKey = object : Cipher2 {
        override fun encrypt(input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) =
            decrypt(input, offset, length, output, outputOffset)
        override fun decrypt(input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) {
            for (i in 0 until length) output[outputOffset + i] = (input[offset + i].toInt() xor 0x5A).toByte()
        }
        override fun getBlockSize() = 16
        override fun getIv() = byteArrayOf(7, 8, 9)
    }

    private val keys = object : KeyManager {
        override fun getCipher(alias: String) = if (alias == "v2") storedKey else null
        override fun getRandomSource(): CryptoChannel = throw UnsupportedOperationException()
        override fun putKey(alias: String, key: ByteArray) = throw UnsupportedOperationException()
    }

    private val noUsb = object : TransportUtil {
        override suspend fun awaitDevice() = awaitCancellation()
        override suspend fun findTransport() = null
    }

    private val machine = PaymentStateMachine2(
        reader, "reader-v2", ReaderColor.values()[0], MutableValue.create<UserConfig?>(null),
        ConnectionController.create(reader, noUsb), Dispatcher.create("rv2-machine"),
        ReaderV2Transport(reader.address, Dispatcher.create("rv2-link"))
    )

    private fun <T> LinkedBlockingQueue<T>.awaitFirst(check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 30_000
        val seen = mutableListOf<T>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (check(next)) return next
            seen.add(next)
        }
        throw AssertionError("nothing matched in $seen")
    }

    private fun written(): ByteArray = (tx.toReader.chunks.poll(30, TimeUnit.SECONDS) as? DataChunk)?.toByteArray()
        ?: throw AssertionError("nothing written to the reader")

    @Test
    fun connectsChecksTheStoredKeyAndReadsTheReaderOverTheEncryptedLink() {
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rv2-observer"))
        DatecsV2ChannelReaderRegistry(keys, Dispatcher.create("rv2-registry")).onReaderConnected("v2", ReaderModel.DatecsV2, machine)

        // the reader is powered and its RX link comes up once the machine connects
        powerStatus.fromReader.write(DataChunk.of(byteArrayOf(0x30)))
        powerEvents.fromReader.write(DataChunk.of(byteArrayOf(49)))
        machine.onEvent(ActiveState.INSTANCE)
        states.awaitFirst { it is ReaderState.VerifyKey }

        // the key check (2049) carries the stored key's check value, sent in plain
        val check = written()
        assertEquals(0, check[1].toInt())
        val frame = PlainContainer(check.copyOfRange(6, check.size - 1))
        assertEquals(2049, frame.tag)
        assertEquals(listOf<Byte>(1, 1, 3, 7, 8, 9), frame.body.toList())

        // the reader accepts the key: the reader is known, and from now on frames go out encrypted
        val accepted = FrameWriter(frame.type, 2049).build().bytes
        rx.fromReader.write(DataChunk.of(Request.factory.createUnsigned(accepted, 0, accepted.size).bytes))
        states.awaitFirst { it is ReaderState.Unknown }

        // the reader's info is asked for and answered under the stored key
        machine.onEvent(IdleState.INSTANCE)
        val infoRequest = written()
        assertEquals(-128, infoRequest[1].toInt())
        val asked = (Response.factory.create(infoRequest) as EncryptedResponse).process(storedKey).packet
        assertEquals(257, asked.tag)
        // serial (tag 3), flags (tag 12), software version (tag 1) and firmware (tag 9)
        val info = FrameWriter(asked.type, 257).withPayload(byteArrayOf(3, 4, 0, 0, 1, 0, 12, 2, 0, 0x11, 1, 4, 1, 2, 3, 4, 9, 4, 5, 6, 7, 8)).build().bytes
        rx.fromReader.write(DataChunk.of(Request.factory.createSigned(storedKey, 0, 0, info).bytes))
        val known = states.awaitFirst { it is ReaderState.NotConfigured } as ReaderState.NotConfigured
        assertEquals(ReaderModel.DatecsV2, known.card.model)
        assertEquals("0000000256", known.card.serial)
        assertEquals("5.6.7.8", known.card.software.firmwareVersion)
    }

    private fun frameOf(written: ByteArray) = PlainContainer(written.copyOfRange(6, written.size - 1))

    private fun answer(frame: PlainContainer, vararg payload: Int) {
        val reply = FrameWriter(frame.type, frame.tag).withPayload(ByteArray(payload.size) { payload[it].toByte() }).build().bytes
        rx.fromReader.write(DataChunk.of(Request.factory.createUnsigned(reply, 0, reply.size).bytes))
    }

    @Test
    fun runsThePairingHandshakeStepByStepWithAReaderWithoutAStoredKey() {
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rv2-pairing-observer"))
        powerStatus.fromReader.write(DataChunk.of(byteArrayOf(0x30)))
        powerEvents.fromReader.write(DataChunk.of(byteArrayOf(49)))
        machine.onEvent(ActiveState.INSTANCE)
        states.awaitFirst { it is ReaderState.Unauthorized }

        // the bonder's public key starts the pairing (2049, plain); the reader answers with its challenge
        machine.onEvent(PlainData(byteArrayOf(0x41, 0x42)))
        val start = frameOf(written())
        assertEquals(2049, start.tag)
        assertEquals(listOf<Byte>(0, 1, 2, 0x41, 0x42), start.body.toList())
        answer(start, 1, 2, 9, 9)
        val started = states.awaitFirst { it is ReaderState.PairingStarted } as ReaderState.PairingStarted
        assertEquals(listOf<Byte>(9, 9), started.challenge.toList())

        // the key share (2050) is answered with the reader's confirmation
        machine.onEvent(KeyData(byteArrayOf(5)))
        val key = frameOf(written())
        assertEquals(2050, key.tag)
        answer(key, 7, 7)
        val shared = states.awaitFirst { it is ReaderState.ConfirmShared } as ReaderState.ConfirmShared
        assertEquals(listOf<Byte>(7, 7), shared.sharedData.toList())

        // a step out of turn is not sent: the code check waits for the nonce; the cipher share (2051) goes
        machine.onEvent(ReaderStopped.INSTANCE)
        machine.onEvent(CipherData(byteArrayOf(6)))
        val cipher = frameOf(written())
        assertEquals(2051, cipher.tag)
        answer(cipher, 3, 4)
        val nonce = states.awaitFirst { it is ReaderState.NonceShared } as ReaderState.NonceShared
        assertEquals(listOf<Byte>(3, 4), nonce.nonce.toList())

        // the code check (2052) makes the reader show the check value; its status (0x80A4) 0 confirms it; the MAC (2053) ends
        machine.onEvent(ReaderStopped.INSTANCE)
        answer(frameOf(written()).also { assertEquals(2052, it.tag) })
        states.awaitFirst { it === ReaderState.DisplayingCheckValue }
        val confirmed = FrameWriter(0, 32932).build().bytes
        rx.fromReader.write(DataChunk.of(Request.factory.createUnsigned(confirmed, 0, confirmed.size).bytes))
        states.awaitFirst { it === ReaderState.CheckValueConfirmed }
        machine.onEvent(DataFrame(true, byteArrayOf(1, 2, 3)))
        answer(frameOf(written()).also { assertEquals(2053, it.tag) })
        states.awaitFirst { it === ReaderState.PairingFinished }
    }

    @Test
    fun keyCheckAndConnectionRules() {
        val rejected = PlainContainer(FrameWriter(3, 2049).build().bytes.also {
            it[3] = 1
            it[it.size - 1] = app.connection.Lrc.checksum(it, 0, it.size - 1)
        })
        // a refused key check leaves the key invalid; without a stored key the reader is invalid
        assertTrue(machine.reduce(ReaderState.VerifyKey(storedKey), PaymentStateMachine2.Action.Response(null, rejected)) === ReaderState.InvalidKey)
        assertTrue(machine.reduce(ReaderState.Unauthorized, PaymentStateMachine2.Action.SetKeyIsInvalid) === ReaderState.Invalid)
        // the stored key is checked only by a reader that has not been authorized yet
        assertTrue(machine.reduce(ReaderState.Unauthorized, PaymentStateMachine2.Action.SetEncryption(storedKey)) is ReaderState.VerifyKey)
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine2.Action.SetEncryption(storedKey)) === ReaderState.Unknown)
        // a link that comes up makes a connecting reader unauthorized; a known reader stays known
        assertTrue(machine.reduce(ReaderState.Connecting(reader.address), PaymentStateMachine2.Action.Connected) === ReaderState.Unauthorized)
        assertTrue(machine.reduce(ReaderState.Unknown, PaymentStateMachine2.Action.Connected) === ReaderState.Unknown)
    }

    /** R3/R4: the update registry's failed update check (ConfigFailure) fails the configuration: the reader shows its message. */
    @Test
    fun aFailedUpdateCheckFailsTheConfiguration() {
        val info = card.reader.CardReaderInfo(ReaderModel.DatecsV2, "reader-v2", ReaderColor.Unknown, "2", card.reader.Flags(true, false, false, false, false),
            card.reader.ReaderSoftwareInfo(1, "1.2.3.4", "5.6.7.8"))
        val check = ReaderState.FetchUpdateDescriptors(info, app.connection.ReaderConfigs.createFromDefaults(card.reader.ReaderSession.HOLDER, null, null, null, 7, null),
            app.device.status.ConfigEntry.create(0L, info.software, emptyMap(), app.device.status.SoftwareUpdateState.Necessary, app.device.status.PinBypassSupport.Supported))
        val machine = PaymentStateMachine2(reader, "reader-v2", ReaderColor.Unknown, MutableValue.create<UserConfig?>(null), ConnectionController.create(reader, noUsb),
            Dispatcher.create("rv2-update"), ReaderV2Transport(reader.address, Dispatcher.create("rv2-update-link")), check)
        val states = LinkedBlockingQueue<card.reader.ReaderState>()
        machine.getState().addObserverWithContext(Observer { states.add(it) }, Dispatcher.create("rv2-update-observer"))
        machine.onEvent(app.reader.update.ReaderUpdateEvent.ConfigFailure(app.cardreader.configurator.ConfigError.EmptySoftwareUpdateCommand, "text"))
        assertEquals("text", (states.awaitFirst { it is ReaderState.ConfigurationFailing } as ReaderState.ConfigurationFailing).message)
    }
}
