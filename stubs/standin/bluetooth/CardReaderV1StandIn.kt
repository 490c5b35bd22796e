package standin.bluetooth

import apdu.FrameWriter
import apdu.Packet
import apdu.PlainContainer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Stand-in for a Datecs V1 card reader (a device): the reader's side of its plain frame protocol
 * (type, tag, status, payload size, payload, LRC). Each request is answered in a frame of its type
 * and tag: the info request (257) with the serial, software and firmware versions ([infoRequests]
 * counts them), the card presence (258) with one byte ([card]); a transaction's init command (1025)
 * is acknowledged, its amount kept ([amounts]), a card not yet in goes in (the reader's notice, 33171) and is read (1153, chip); the
 * backend's answer given to the card (1026) or a cancel (1027) is acknowledged and followed by the
 * reader's final answer (1154) while the transaction runs. A card taken out ([removeCard]) is told on its own (33172).
 * Firmware update steps (3329) are acknowledged; the reset (3345) reboots the reader into the firmware
 * version the steps brought: the link drops. Other requests (messages shown, configuration and update
 * commands, battery) are acknowledged with status 0.
 * [received] keeps each request's tag. The link is apart: [attach] carries it over a serial link's
 * streams (the classic RFCOMM socket); any other link hands the app's bytes to [receive] and takes
 * the reader's frames from [toApp].
 */
class CardReaderV1StandIn(private val serial: Int = 256) {
    private val fromApp = ByteArrayOutputStream()
    private var transaction = false
    private var firmware: Byte = 8

    /** Drops the reader's end of its link (the reader reboots). */
    private var drop: () -> Unit = {}

    /** Where the reader's frames go. */
    @Volatile
    var toApp: (ByteArray) -> Unit = {}

    /** Whether a card is in the reader. */
    @Volatile
    var card = false

    /** How many info requests the reader has answered. */
    @Volatile
    var infoRequests = 0
        private set

    /** The amount (minor units) of each transaction the reader started. */
    val amounts = java.util.concurrent.CopyOnWriteArrayList<Long>()

    /** The tags of the requests the reader has answered, in order. */
    val received = java.util.concurrent.CopyOnWriteArrayList<Int>()

    /** The reader on the far end of a serial link: it reads the app's bytes from [input] and writes its frames to [output]. */
    fun attach(input: InputStream, output: OutputStream) {
        toApp = { output.write(it); output.flush() }
        drop = { output.close() }
        Thread({
            val bytes = ByteArray(256)
            try {
                var count = input.read(bytes)
                while (count >= 0) receive(bytes.copyOf(count)).also { count = input.read(bytes) }
            } catch (closed: IOException) {
                // the link closed
            }
        }, "card-reader-v1-stand-in").apply { isDaemon = true }.start()
    }

    /** The card is taken out of the reader, which tells it on its own (33172). */
    fun removeCard() {
        card = false
        send(33172)
    }

    /** Bytes from the app: each whole frame is answered. */
    @Synchronized
    fun receive(bytes: ByteArray) {
        fromApp.write(bytes)
        while (true) {
            val buffered = fromApp.toByteArray()
            if (buffered.size < 6) return
            val length = 7 + ((buffered[4].toInt() and 0xff) shl 8 or (buffered[5].toInt() and 0xff))
            if (buffered.size < length) return
            fromApp.reset()
            fromApp.write(buffered, length, buffered.size - length)
            answer(PlainContainer(buffered.copyOf(length)))
        }
    }

    private fun answer(request: Packet) = when (received.add(request.tag).let { request.tag }) {
        257 -> infoRequests++.let {
            reply(request, byteArrayOf(3, 4) + java.nio.ByteBuffer.allocate(4).putInt(serial).array() + byteArrayOf(1, 4, 1, 2, 3, 4, 9, 4, 5, 6, 7, firmware))
        }
        258 -> reply(request, byteArrayOf(if (card) 1 else 0))
        1025 -> {
            // the transaction starts (its BCD amount kept before the answer): the reader reads the card in it for the backend
            amounts += java.math.BigInteger(request.body.take(6).joinToString("") { "%02x".format(it) }).toLong()
            reply(request)
            if (!card) send(33171).also { card = true } // the card goes in: the reader's notice
            transaction = true
            send(1153, 15, 1, 0)
        }
        // the backend's answer given to the card, or a cancel while a transaction runs: the reader's final answer ends it
        1026, 1027 -> reply(request).also { if (transaction) send(1154, 15, 1, 0).also { transaction = false } }
        3345 -> reply(request).also { // the reset: the reader reboots, into the firmware its update steps (3329) brought
            if (3329 in received) firmware = 9
            drop()
        }
        else -> reply(request)
    }

    private fun reply(request: Packet, payload: ByteArray = ByteArray(0)) = toApp(FrameWriter(request.type, request.tag).withPayload(payload).build().bytes)

    /** A frame the reader sends on its own (type 0). */
    private fun send(tag: Int, vararg payload: Byte) = toApp(FrameWriter(0, tag).withPayload(payload).build().bytes)
}
