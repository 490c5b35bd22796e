package standin.bluetooth

import app.binary.ByteWriter
import app.datatypes.DeviceId
import app.datatypes.Packet
import app.dispatch.HexEncoder
import java.io.InputStream
import java.io.OutputStream

/**
 * Stand-in for a Gardaria taximeter at the far end of the Bluetooth link the app opens: it takes the
 * app's framed messages (SOH, STX hex packet ETX each answered with ACK, EOT) and answers in the same
 * framing, its packets numbered on from one message to the next. It holds a vehicle id and stored
 * shift records, one per bucket (bucket n holds shift id n): the general information (RG/SG), the
 * open shift (XS/ID; with none, an ID with no fields: the app's shift check fails, which it reads as no open
 * shift), the meter's reading (RB/SB: its state, 1 for hire, 2 hired, and the fare), the current trip
 * (RT/ST), the shift list (SV 1/SO), the emptied flags (SV 3/SZ), a shift report (SV 2/SQ, the stored record's
 * bytes) and setting a shift's emptied flag (SV 4), which clears its bucket. The records are laid
 * out as `MessageMapper.read` reads the records' constructors (the first commit gives no layout).
 * Other requests get no answer. openShift(), hire() and vacate() are the driver's hand on the meter's keys: the
 * meter reports its open shift, and its reading with the fare.
 */
class GardariaMeterStandIn(
    private val vehicleId: String, private val shifts: MutableMap<Int, ByteArray>,
    private val fromApp: InputStream, private val toApp: OutputStream,
) {
    private var packetNumber = 0
    val requests = mutableListOf<String>()
    private var shift: ByteArray? = null
    private var state = 1
    private var fare = 0
    private var trip = 0

    init {
        Thread({
            try {
                var frame = StringBuilder()
                var key = ""
                var body = ByteArray(0)
                while (true) {
                    when (val b = fromApp.read()) {
                        -1 -> return@Thread
                        0x02 -> frame = StringBuilder()
                        0x03 -> {
                            reply(byteArrayOf(0x06))
                            val bytes = frame.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                            key = String(bytes, 4, 2, Charsets.ISO_8859_1)
                            body += bytes.copyOfRange(7, bytes.size - 1)
                        }
                        0x04 -> if (key.isNotEmpty()) {
                            answer(key, body)
                            key = ""
                            body = ByteArray(0)
                        }
                        0x01, 0x06, 0x15 -> {}
                        else -> frame.append(b.toChar())
                    }
                }
            } catch (e: java.io.IOException) {
                // the link closed
            }
        }, "gardaria-stand-in").apply { isDaemon = true }.start()
    }

    private fun answer(key: String, body: ByteArray) {
        requests += key
        val code = body.firstOrNull()?.toInt()
        when {
            key == "RG" -> send("SG", generalInformation())
            key == "XS" -> send("ID", shift ?: ByteArray(0))     // no open shift: an ID with no fields
            key == "RB" -> send("SB", reading())
            key == "RT" -> send("ST", record {
                text(vehicleId, 8); text("01012024", 8); text("000007", 6); text("%06d".format(trip), 6)
                listOf(fare, 0, 0).forEach { text("%08d".format(it), 8) }
                text("0800", 4); text("0830", 4); writeBytes(byteArrayOf(0, 0)); text("", 32); text("000000", 6); text("000", 3)
                text("0012.500", 8); text("0010.000", 8); writeIntLE(1)
            })
            key != "SV" -> {}
            code == 1 -> send("SO", record { (1..4).forEach { writeIntLE(if (shifts.containsKey(it)) it else 0) } })
            code == 3 -> send("SZ", (1..4).map { (if (shifts.containsKey(it)) it else 0).toByte() }.toByteArray())
            code == 2 -> shifts[body[1].toInt()]?.let { send("SQ", it) }
            code == 4 -> shifts.remove(body[1].toInt())
        }
    }

    /** The driver signs in on the meter: shift 1 of driver 7 opens, and the meter reports it. */
    fun openShift() {
        shift = record { text("000001", 6); text(vehicleId, 8); text("000007", 6); text("010120240800", 12) }
        send("ID", shift!!)
    }

    /** The driver hires the meter, which runs to [fare] (cents), then ends the hire on it. */
    fun hire(fare: Int) {
        state = 2; this.fare = fare; trip++
        send("SB", reading())
    }

    fun vacate() {
        state = 1
        send("SB", reading())
    }

    /** The meter's reading: tariff 1, the fare where the app reads it, its state. */
    private fun reading() = record {
        writeByte(0); text("%08d".format(fare), 8); text("00000000", 8); writeBytes(byteArrayOf(state.toByte(), 1, 1, 1))
    }

    private fun generalInformation() = record {
        text(vehicleId, 8)
        writeIntLE(0)                                   // driver id
        writeBytes(byteArrayOf(1, 1, 5, 2))             // for hire; release, family, core version
        writeShortLE(0)                                 // custom codes
        writeBytes(byteArrayOf(3, 0, 9))                // version, sub-version, hardware F4
        text("SE", 2)
        text("20240101", 8)
        writeByte(0)                                    // data flash fine
        writeIntLE(1000)                                // K constant
        writeByte(2)                                    // money in cents
        writeShortLE(0)                                 // tariffs CRC
        writeIntLE(0)                                   // serial date
        writeBytes(byteArrayOf(4, 0))                   // shift memories
        text("SVM05", 8)
        text("3.0", 8)
        text("SVM05", 5)
        text("SVM05 3.0", 16)
    }

    private fun ByteWriter.text(value: String, bytes: Int) = writePadded(value, bytes, Charsets.ISO_8859_1)

    private fun record(fill: ByteWriter.() -> Unit) = ByteWriter().apply(fill).output.toByteArray()

    @Synchronized
    private fun send(key: String, payload: ByteArray) {
        val out = java.io.ByteArrayOutputStream().apply { write(0x01) }
        payload.toList().chunked(261).ifEmpty { listOf(emptyList()) }.forEach {
            val packet = Packet(DeviceId.Device1, DeviceId.Device2, key[0].code.toByte(), key[1].code.toByte(), (packetNumber++ % 8).toByte(), it)
            out.write(packet.encode(HexEncoder()))
        }
        out.write(0x04)
        reply(out.toByteArray())
    }

    @Synchronized
    private fun reply(bytes: ByteArray) {
        toApp.write(bytes)
        toApp.flush()
    }
}
