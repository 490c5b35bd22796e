package standin.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import apdu.EncryptedResponse
import apdu.FrameWriter
import apdu.Packet
import apdu.PlainContainer
import apdu.Request
import apdu.Response
import app.connection.Lrc
import app.update.storage.Cipher2
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.engines.AESEngine
import org.spongycastle.crypto.generators.HKDFBytesGenerator
import org.spongycastle.crypto.macs.CMac
import org.spongycastle.crypto.params.HKDFParameters
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.jce.ECNamedCurveTable
import org.spongycastle.jce.interfaces.ECPublicKey
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.jce.spec.ECPublicKeySpec

/**
 * Stand-in for a Datecs V2 card reader (a device), behind the LE link the app opens: the GATT
 * service the reader offers (power status, power events, RX, TX) and the reader's side of its
 * protocol. Pairing: the app's public key (2049) is answered with the reader's (ECDH, P-256), the
 * app's confirmation (2050) with the reader's (AES-CMAC keyed by the reader's nonce over both
 * public x values), the app's nonce (2051) with the reader's nonce; on the code check (2052) the
 * reader shows the check value, and a person confirms it on the reader ([confirmCheckValue]); the
 * MAC (2053) ends the pairing, and from then on the link is encrypted (AES-CBC, zero IV) under
 * the HKDF-SHA256 key of the shared secret. On a later link the app checks the stored key (2049,
 * mode 1, the key's check value): it matches (status 0, and the link is encrypted from then on)
 * or not (status 1). The info request (257) is answered with the serial, flags, software and
 * firmware versions ([infoRequests] counts them), the card presence (258) with whether a card is in
 * ([cardPresenceRequests] counts them), the tip capture (1029, not acknowledged) by the reader's notice of the customer's [tip].
 * The backend's answer given to the card (1026) or the app's cancel (1027) while a transaction runs is acknowledged and
 * followed by the reader's final answer (1154; none for the request [ackOnly] names); a card taken out ([removeCard]) is told on its own (33172). Firmware update steps (3329) are acknowledged; the reset (3345)
 * reboots the reader (the link drops: [dropLink]; it starts plain again) into the new firmware version. Other requests are acknowledged.
 * [attach] hooks it into the app's GATT client (each new link starts plain): it wraps the client's callback.
 * Another link (USB) hands the app's bytes to [receive] and takes the reader's frames from [toApp] (set anew: it starts plain too).
 * A reader paired earlier is made with the key stored at that pairing ([sharedKey]).
 */
class CardReaderV2StandIn(private val serial: Int = 256, private var sharedKey: ByteArray = ByteArray(0)) {
    private val serviceUuid = UUID(5009019170844404319L, 3045458486284692145L)
    private val powerStatus = characteristic(UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae"), 0x30)
    private val powerEvents = characteristic(UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae"), 49)
    private val rx = characteristic(UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e"), 0)
    private val tx = characteristic(UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4"), 0)
    val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        listOf(powerStatus, powerEvents, rx, tx).forEach { addCharacteristic(it) }
    }

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "card-reader-v2-stand-in").apply { isDaemon = true } }
    private val fromApp = ByteArrayOutputStream()
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(java.security.spec.ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
    private var appX = ByteArray(0)
    private var appNonce = ByteArray(16)
    private var cipher: Cipher2? = null
    private var checkValueShown: Packet? = null
    private var firmware: Byte = 8

    /** The reader's software version in its info (four bytes, read as one number): an older reader reports a lower one. */
    @Volatile
    var software = byteArrayOf(1, 2, 3, 4)

    /** How many info requests the reader has answered. */
    @Volatile
    var infoRequests = 0
        private set

    /** The tags of the requests the reader has answered, in order. */
    val received = java.util.concurrent.CopyOnWriteArrayList<Int>()

    /** How many card-presence requests the reader has answered. */
    @Volatile
    var cardPresenceRequests = 0
        private set

    /** The amount (minor units) of each transaction the reader started. */
    val amounts = java.util.concurrent.CopyOnWriteArrayList<Long>()
    /** The tip (minor units) the customer enters on the reader when it asks for one (the tip capture, 1029); null: not yet ([enterTip]). */
    @Volatile
    var tip: Long? = 0L

    /** The customer enters [amount] on the reader, which answers its tip capture once asked. */
    fun enterTip(amount: Long) = worker.execute { tip = amount; if (1029 in received) tipEntered(amount) }

    private fun tipEntered(amount: Long) = send(FrameWriter(0, 1029).withPayload(byteArrayOf(2, 6) + "%012d".format(amount).chunked(2).map { it.toInt(16).toByte() }).build()) // 12 BCD digits
    /** Whether a card is in the reader. */
    @Volatile
    var card = false

    /** The check value the reader shows while pairing (-1 before). */
    @Volatile
    var checkValue = -1
        private set

    /** Where the reader's frames go, set as a link is made: each new link starts plain. */
    @Volatile
    var toApp: (ByteArray) -> Unit = {}
        set(value) { field = value; cipher = null; fromApp.reset() }

    /** The request on which the reader's link drops instead of an answer (a link lost mid-conversation); null: none. */
    @Volatile
    var dropOn: Int? = null

    /** The request the reader only acknowledges, its answer after that lost to a link drop to come ([dropLink]); null: none. */
    @Volatile
    var ackOnly: Int? = null

    /** How the link drops as the reader reboots (the LE link's disconnection; over USB the test detaches the device). */
    @Volatile
    var dropLink: () -> Unit = {}

    /** The callback the app's GATT client is to use: the app's own, with the reader behind TX. */
    fun attach(gatt: BluetoothGatt, app: BluetoothGattCallback): BluetoothGattCallback {
        dropLink = { app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) }
        rx.value = ByteArray(0)
        toApp = { rx.value = it; @Suppress("DEPRECATION") app.onCharacteristicChanged(gatt, rx) }
        return object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            @Deprecated("the app's client takes the value from the characteristic")
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, c, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val written = c.value.copyOf()
                app.onCharacteristicWrite(g, c, status)
                if (c.uuid == tx.uuid) worker.execute { receive(written) }
            }
        }
    }

    /** The person at the reader confirms the check value it shows. */
    fun confirmCheckValue() = worker.execute { checkValueShown?.let { send(FrameWriter(0, 32932).build()) } }

    /** The customer takes the card out: the reader's notice (33172). */
    fun removeCard() = worker.execute {
        card = false
        send(FrameWriter(0, 33172).build())
    }

    /** Whether a transaction runs on the reader (from its start, 1025, to its final answer, 1154). */
    @Volatile
    private var transaction = false

    /** The customer inserts the card: the reader's notice, then it reads the card (chip, no CVM, expiry) for the backend. */
    fun insertCard() = worker.execute {
        card = true
        send(FrameWriter(0, 33171).build())
        send(FrameWriter(0, 1153).withPayload(byteArrayOf(15, 1, 0, 8, 1, 4, 2, 6, 0x30, 0x12, 0x31, 0, 0, 0)).build())
    }

    /** Bytes from the app: each whole frame is answered. */
    @Synchronized
    fun receive(bytes: ByteArray) {
        fromApp.write(bytes)
        val buffered = fromApp.toByteArray()
        if (buffered.size < 6) return
        val length = 7 + ((buffered[4].toInt() and 0xff) shl 8 or (buffered[5].toInt() and 0xff))
        if (buffered.size < length) return
        fromApp.reset()
        fromApp.write(buffered, length, buffered.size - length)
        val frame = buffered.copyOf(length)
        val packet = cipher?.takeIf { frame[1].toInt() and 0x80 != 0 }
            ?.let { (Response.factory.create(frame) as EncryptedResponse).process(it).packet }
            ?: PlainContainer(frame.copyOfRange(6, frame.size - 1))
        if (packet.tag == dropOn) return dropLink().also { received.add(packet.tag) }
        if (packet.tag == ackOnly) return reply(packet).also { received.add(packet.tag) }
        answer(packet, packet.body.toList().toByteArray())
        if (fromApp.size() > 0) receive(ByteArray(0)) // the next frame, when it came with this one
    }

    private fun answer(request: Packet, body: ByteArray) = when (received.add(request.tag).let { request.tag }) {
        2049 -> if (body[0].toInt() == 1) {
            // the key check: the check value of the key stored at pairing
            val stored = sharedKey.isNotEmpty() && body.copyOfRange(3, 3 + body[2]).contentEquals(AesLink(sharedKey).iv)
            reply(request, status = if (stored) 0 else 1).also { if (stored) cipher = AesLink(sharedKey) }
        } else {
            appX = body.copyOfRange(4, 3 + body[2])
            sharedKey = agree(body.copyOfRange(3, 3 + body[2]))
            reply(request, byteArrayOf(1, 33) + publicKey())
        }
        2050 -> reply(request, cmac(nonce, publicX(), appX, byteArrayOf(0)))
        2051 -> reply(request, nonce).also { appNonce = body }
        2052 -> reply(request).also {
            // the six digits the reader shows: AES-CMAC keyed by the app's nonce over both x values and the reader's nonce
            val code = cmac(appNonce, appX, publicX(), nonce)
            checkValue = (java.nio.ByteBuffer.wrap(code, 12, 4).int.toLong() and 0xffffffffL).rem(1000000).toInt()
            checkValueShown = request
        }
        2053 -> reply(request).also { cipher = AesLink(sharedKey) }
        257 -> infoRequests++.let { reply(request, byteArrayOf(3, 4) + java.nio.ByteBuffer.allocate(4).putInt(serial).array() +
            byteArrayOf(12, 2, 0, 0x11, 1, 4) + software + byteArrayOf(9, 4, 5, 6, 7, firmware)) }
        258 -> cardPresenceRequests++.let { reply(request, byteArrayOf(if (card) 1 else 0)) }
        1025 -> reply(request).also { // the transaction starts: the reader waits for the card ([insertCard])
            transaction = true
            amounts += java.math.BigInteger(body.copyOfRange(0, 6).joinToString("") { "%02x".format(it) }).toLong()
        }
        1029 -> tip?.let { tipEntered(it) }
        1026 -> reply(request).also {
            // the backend's answer (tag 8A) given to the card: the reader's final answer, approved when it is "00"
            val approved = body.indexOfFirst { it == 0x8A.toByte() }.let { it >= 0 && body[it + 2] == '0'.code.toByte() && body[it + 3] == '0'.code.toByte() }
            send(FrameWriter(0, 1154).withPayload(byteArrayOf(15, 1, 0, 0x10, 1, if (approved) 1 else 0)).build())
            transaction = false
        }
        // the app's cancel while the transaction runs: the reader's final answer, not approved
        1027 -> reply(request).also { if (transaction) send(FrameWriter(0, 1154).withPayload(byteArrayOf(15, 1, 0, 0x10, 1, 0)).build()); transaction = false }
        3345 -> reply(request).also { // the reset: the reader reboots, into the firmware its update steps (3329) brought
            if (3329 in received) firmware = 9
            cipher = null
            dropLink()
        }
        else -> reply(request)
    }

    /** The reply frame; a non-zero [status] goes in its byte 3 (the checksum is made again). */
    private fun reply(request: Packet, payload: ByteArray = ByteArray(0), status: Int = 0) =
        send(FrameWriter(request.type, request.tag).withPayload(payload).build().bytes.let { frame ->
            frame[3] = status.toByte()
            frame[frame.size - 1] = Lrc.checksumWithDefaults(frame, 0, frame.size - 1, 1, null)
            Packet.factory.create(frame, 0, frame.size)
        })

    private fun send(packet: Packet) {
        val frame = packet.bytes
        val bytes = cipher?.let { Request.factory.createSigned(it, 0, 0, frame).bytes } ?: Request.factory.createUnsigned(frame, 0, frame.size).bytes
        toApp(bytes)
    }

    private fun publicX(): ByteArray = (publicPoint()).rawXCoord.encoded

    private fun publicPoint() = (KeyFactory.getInstance("EC", BouncyCastleProvider()).translateKey(keys.public) as ECPublicKey).q.normalize()

    /** SEC1 compressed: 0x02 or 0x03 for an even or odd y, then x. */
    private fun publicKey(): ByteArray = publicPoint().getEncoded(true)

    /** ECDH with the app's key, then HKDF-SHA256 (no salt, info "ENC") to the 32-byte link key. */
    private fun agree(appKey: ByteArray): ByteArray {
        val curve = ECNamedCurveTable.getParameterSpec("prime256v1")
        val appPublic = KeyFactory.getInstance("EC", BouncyCastleProvider()).generatePublic(ECPublicKeySpec(curve.curve.decodePoint(appKey), curve))
        val secret = KeyAgreement.getInstance("ECDH", BouncyCastleProvider()).apply { init(keys.private); doPhase(appPublic, true) }.generateSecret()
        return ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(secret, ByteArray(0), "ENC".toByteArray())) }.generateBytes(it, 0, 32) }
    }

    private fun cmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        ByteArray(16).also { out -> CMac(AESEngine()).apply { init(KeyParameter(key)); parts.forEach { update(it, 0, it.size) }; doFinal(out, 0) } }

    /** The encrypted link: AES-CBC without padding from a zero IV; its check value is the zero block's first three bytes. */
    private class AesLink(key: ByteArray) : Cipher2 {
        private val key = SecretKeySpec(key, "AES")
        private fun run(mode: Int, input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) {
            Cipher.getInstance("AES/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(16))) }.doFinal(input, offset, length, output, outputOffset)
        }
        override fun encrypt(input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) = run(Cipher.ENCRYPT_MODE, input, offset, length, output, outputOffset)
        override fun decrypt(input: ByteArray, offset: Int, length: Int, output: ByteArray, outputOffset: Int) = run(Cipher.DECRYPT_MODE, input, offset, length, output, outputOffset)
        override fun getBlockSize() = 16
        override fun getIv(): ByteArray = ByteArray(16).also { run(Cipher.ENCRYPT_MODE, ByteArray(16), 0, 16, it, 0) }.copyOf(3)
    }

    private companion object {
        fun characteristic(uuid: UUID, value: Int) = BluetoothGattCharacteristic(
            uuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
            this.value = if (value != 0) byteArrayOf(value.toByte()) else ByteArray(0)
        }
    }
}
