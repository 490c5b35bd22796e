/*
 * Reads little-endian integers, raw bytes and strings in sequence from a byte array. Every call
 * advances one shared buffer position, so values must be read in the order they were stored. A
 * read past the end throws BufferUnderflowException. The unsigned readers widen a signed read into
 * a Long.
 */
package app.binary

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

class ByteReader(data: ByteArray) {
    private val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun readUnsignedShortLE(): Long = readShortLE().toUShort().toLong()

    fun readUnsignedInt24LE(): Long = readInt24LE() and 0xffffffL

    fun readUnsignedIntLE(): Long = readIntLE().toUInt().toLong()

    fun readUnsignedByte(): Long = readByte().toUByte().toLong()

    fun readShortLE(): Long = buffer.short.toLong()

    /**
     * Only the top byte is left signed, so the 24-bit value is sign-extended: bytes 01 00 80 give
     * -8388607, and readUnsignedInt24LE masks that back to 8388609.
     */
    fun readInt24LE(): Long = (
        (buffer.get().toInt() and 0xff) +
            ((buffer.get().toInt() and 0xff) shl 8) +
            (buffer.get().toInt() shl 16)
        ).toLong()

    fun readIntLE(): Long = buffer.int.toLong()

    fun readLongLE(): Long = buffer.long

    fun readByte(): Long = buffer.get().toLong()

    fun readBytes(length: Int) = ByteArray(length).also { buffer[it] }

    fun readRemaining() = readBytes(buffer.remaining())

    /**
     * Moves to the limit instead of throwing when fewer than bytes remain.
     */
    fun skip(bytes: Int) {
        val pos = buffer.position()
        val max = buffer.limit()
        if (max < pos + bytes) {
            buffer.position(max)
        } else {
            buffer.position(pos + bytes)
        }
    }

    fun readString(length: Int, charset: Charset) = String(readBytes(length), charset)

    fun available(): Int = buffer.limit() - buffer.position()
}
