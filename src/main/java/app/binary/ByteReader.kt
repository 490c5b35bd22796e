package app.binary

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * Reads from a fixed array in little-endian order. Each read advances the position and throws
 * BufferUnderflowException when too few bytes remain.
 */
internal class ByteReader(data: ByteArray) {
    private val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun unsignedShortLE(): Long = shortLE().toUShort().toLong()

    /**
     * Masks off the sign bits that int24LE spreads from the top byte. For example, 01 02 80 reads
     * as 8389121.
     */
    fun unsignedInt24LE(): Long = int24LE() and 0xffffffL

    fun unsignedIntLE(): Long = intLE().toUInt().toLong()

    fun unsignedByte(): Long = byte().toUByte().toLong()

    fun shortLE(): Long = buffer.short.toLong()

    /**
     * Only the top byte is left unmasked, so its sign fills bits 24 to 31. For example, 01 02 80
     * gives 1 + 512 - 8388608 = -8388095.
     */
    fun int24LE(): Long = (
        (buffer.get().toInt() and 0xff) +
            ((buffer.get().toInt() and 0xff) shl 8) +
            (buffer.get().toInt() shl 16)
        ).toLong()

    fun intLE(): Long = buffer.int.toLong()

    fun byte(): Long = buffer.get().toLong()

    /**
     * Fills the new array in one relative read, so it fails when length exceeds available().
     */
    fun bytes(length: Int) = ByteArray(length).also { buffer[it] }

    /**
     * Consumes everything up to the limit; any later read underflows.
     */
    fun remaining() = bytes(buffer.remaining())

    /**
     * Clamps at the limit rather than throwing, so skipping too far just leaves nothing to read.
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

    fun string(length: Int, charset: Charset) = String(bytes(length), charset)

    fun available(): Int = buffer.limit() - buffer.position()
}
