/*
 * Holds one frame of the device protocol and serializes it in this order: STX, source,
 * destination, command, sub-command and packet number, then the body, a checksum and ETX. Every
 * field except STX and ETX goes through the given TextEncoding, so the encoded width depends on
 * it. The checksum covers every byte written before it, STX included. The lrc field takes part in
 * equality and hashing but is not written by serialize.
 */
package app.datatypes

import app.dispatch.TextEncoding
import app.dispatch.checksum
import java.io.ByteArrayOutputStream

class Packet (
    val sourceDevice: DeviceId,
    val destinationDevice: DeviceId,
    val commandCode: Byte,
    val subCommandCode: Byte,
    val packetNumber: Byte,
    val body: List<Byte> = emptyList(),
    val lrc: Byte = 0x0
) {
    /**
     * Two-character key from the command bytes, e.g. 'S' and 'D' give "SD".
     */
    val commandKey = "${commandCode.toChar()}${subCommandCode.toChar()}"

    fun encode(encoding: TextEncoding): ByteArray {
        return serialize(this, encoding)
    }

    companion object {
        fun serialize(packet: Packet, encoding: TextEncoding): ByteArray {
            var header = ByteArrayOutputStream(1024)
            header.write(2) // STX
            header.write(encoding.encodeShort(packet.sourceDevice.value))
            header.write(encoding.encodeShort(packet.destinationDevice.value))
            header.write(encoding.encodeByte(packet.commandCode))
            header.write(encoding.encodeByte(packet.subCommandCode))
            header.write(encoding.encodeByte(packet.packetNumber))
            // Each body byte is encoded separately and collected first, so the body grows if the
            // encoding widens a byte.
            val body: ArrayList<Byte> = ArrayList<Byte>()

            for (code in packet.body) {
                val bytes = encoding.encodeByte(code)
                body.addAll(bytes.toList())
            }
            header.write(body.toByteArray())
            // Covers the header and body bytes as written so far, STX included and ETX excluded.
            val chksum: Byte = checksum(header.toByteArray())
            header.write(encoding.encodeByte(chksum))
            header.write(3)    // ETX
            return header.toByteArray()
        }
    }
    override fun toString(): String {
        return "Packet(sourceDevice=$sourceDevice, destinationDevice=$destinationDevice, commandCode=$commandCode, subCommandCode=$subCommandCode, packetNumber=$packetNumber, body=$body, lrc=$lrc)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Packet) return false

        if (sourceDevice != other.sourceDevice) return false
        if (destinationDevice != other.destinationDevice) return false
        if (commandCode != other.commandCode) return false
        if (subCommandCode != other.subCommandCode) return false
        if (packetNumber != other.packetNumber) return false
        if (body != other.body) return false
        if (lrc != other.lrc) return false

        return true
    }

    /**
     * Mixes the same fields that equals compares, so equal packets hash equally; the Byte fields
     * widen to Int.
     */
    override fun hashCode(): Int {
        var result = sourceDevice.hashCode()
        result = 31 * result + destinationDevice.hashCode()
        result = 31 * result + commandCode
        result = 31 * result + subCommandCode
        result = 31 * result + packetNumber
        result = 31 * result + body.hashCode()
        result = 31 * result + lrc
        return result
    }
}
