/*
 * Appends little-endian integers, raw bytes and strings to an in-memory stream that callers read
 * back through output. Each integer writer emits its lowest byte first, shifting right and
 * truncating each byte with toByte. This mirrors the layout that ByteReader reads.
 */
package app.binary

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

class ByteWriter {
    val output = ByteArrayOutputStream()

    fun writeByte(byte: Byte) = output.write(byte.toInt())

    /**
     * Only the low 24 bits are written, because toByte drops the higher bits: 0x01ABCDEF writes EF
     * CD AB.
     */
    fun writeInt24LE(int24: Int) = output.write(
        byteArrayOf(
            (int24 ushr 0).toByte(),
            (int24 ushr 8).toByte(),
            (int24 ushr 16).toByte()
        )
    )

    fun writeIntLE(intValue: Int) = output.write(
        byteArrayOf(
            (intValue ushr 0).toByte(),
            (intValue ushr 8).toByte(),
            (intValue ushr 16).toByte(),
            (intValue ushr 24).toByte()
        )
    )

    fun writeShortLE(shortValue: Short) = output.write(
        byteArrayOf(
            (shortValue.toInt() ushr 0).toByte(),
            (shortValue.toInt() ushr 8).toByte()
        )
    )

    fun writeLongLE(longValue: Long) = output.write(
        byteArrayOf(
            (longValue ushr 0).toByte(),
            (longValue ushr 8).toByte(),
            (longValue ushr 16).toByte(),
            (longValue ushr 24).toByte(),
            (longValue ushr 32).toByte(),
            (longValue ushr 40).toByte(),
            (longValue ushr 48).toByte(),
            (longValue ushr 56).toByte()
        )
    )

    fun writeBytes(value: ByteArray) = output.write(value)

    fun writeString(text: String, charset: Charset) = writeBytes(text.toByteArray(charset))

    /**
     * Always writes exactly length bytes, the encoded text followed by zero bytes: "AB" in ASCII
     * with length 5 gives 41 42 00 00 00.
     */
    fun writePadded(text: String, length: Int, charset: Charset) {
        val bytes = text.toByteArray(charset)
        val diff = length - bytes.size
        // Rejects encoded text longer than length instead of truncating it.
        require(diff >= 0) {
            "length must by be bigger than text.length"
        }

        val spaces = ByteArray(diff).apply {
            for (i in indices) {
                this[i] = 0
            }
        }
        // The padding uses the text's encoded byte count, not its character count, so multi-byte
        // characters take up more of length.
        output.write(bytes + spaces)
    }
}
