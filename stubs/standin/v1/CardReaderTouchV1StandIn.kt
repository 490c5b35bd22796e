package standin.v1

import android.content.Context
import apdu.FrameWriter
import apdu.Packet
import app.connection.Lrc
import java.util.concurrent.CopyOnWriteArrayList
import v1.AccessibilityService

/**
 * Stand-in for the touch terminal's built-in card reader (a device, TouchV1), behind the pinpad link of the
 * terminal's service (`stubs/v1`, plugged in with [attach]): plain frames (sequence, tag, status, length, payload,
 * LRC), each request answered under its own sequence number and tag. The reset (1027) and the display texts (1281)
 * are acknowledged, the info request (257) is answered with the serial and the software versions, the card presence
 * (258) with one byte (a card or not). A transaction's init command (1025) is acknowledged, a card not yet in goes in
 * (the reader's notice, 33171) and is read (1153, chip, sent on its own); the backend's answer given to the card (1026) or a cancel (1027) while the
 * transaction runs is acknowledged and followed by the reader's final answer (1154). Other requests (the
 * configuration's commands among them) are acknowledged. A card taken out ([removeCard]) is told on its own (33172).
 */
class CardReaderTouchV1StandIn(private val serial: Int = 512) {

    /** The tags of the requests the reader has answered, in order. */
    val received = CopyOnWriteArrayList<Int>()

    /** Whether a card is on the reader. */
    @Volatile
    var card = false

    private var transaction = false

    private var service: AccessibilityService? = null

    /** Plugs the reader into the terminal's service. */
    fun attach(context: Context) = AccessibilityService.get(context).also { service = it }.attachReader(::answer)

    /** The card is taken out of the reader, which tells it on its own. */
    fun removeCard() {
        card = false
        service?.sendFromReader(unsolicited(33172))
    }

    private fun answer(frame: ByteArray): List<ByteArray> {
        val request = Packet.factory.create(frame, 0, frame.size)
        received += request.tag
        return when (request.tag) {
            257 -> listOf(reply(request, byteArrayOf(3, 4) + java.nio.ByteBuffer.allocate(4).putInt(serial).array() +
                byteArrayOf(12, 2, 0, 0x11, 1, 4, 1, 2, 3, 4, 9, 4, 5, 6, 7, 8)))
            258 -> listOf(reply(request, byteArrayOf(if (card) 1 else 0)))
            // the card goes in (the reader's notice, 33171) unless it is in already, and is read
            1025 -> (listOf(reply(request)) + listOfNotNull(unsolicited(33171).takeIf { !card }) + unsolicited(1153)).also { card = true; transaction = true }
            1026, 1027 -> if (transaction) listOf(reply(request), unsolicited(1154)).also { transaction = false } else listOf(reply(request))
            else -> listOf(reply(request))
        }
    }

    /** A frame the reader sends on its own (sequence 0): the card's entry method, chip. */
    private fun unsolicited(tag: Int) = FrameWriter(0, tag).withPayload(byteArrayOf(15, 1, 0)).build().bytes.also { frame ->
        frame[frame.size - 1] = Lrc.checksumWithDefaults(frame, 0, frame.size - 1, 1, null)
    }

    private fun reply(request: Packet, payload: ByteArray = ByteArray(0), status: Int = 0): ByteArray =
        FrameWriter(request.type, request.tag).withPayload(payload).build().bytes.also { frame ->
            frame[3] = status.toByte()
            frame[frame.size - 1] = Lrc.checksumWithDefaults(frame, 0, frame.size - 1, 1, null)
        }
}
