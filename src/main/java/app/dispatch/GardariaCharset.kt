/*
 * Single-byte printer charset that maps a few accented letters, '€' and newline to fixed byte
 * codes. Any other character passes through as the low 8 bits of its code. The encoder and decoder
 * each handle one character per byte. Both read the two lookup tables.
 */
package app.dispatch

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.nio.charset.CoderResult

internal class GardariaCharset : Charset("GardariaPrinter", null) {

    /**
     * Pairs are typed as Number so Int and Byte literals fit in one list, and associate then turns
     * every key into a Byte, so 0x84.toByte() keys as -124.
     */
    private val byteToChar = listOf<Pair<Number, Char>>(
            0x0C to '\n',
            0x5C to 'ö',
            0x5E to 'Ö',
            0x5F to 'ä',
            0x7B to 'Ä',
            0x7C to '€',
            0x7D to 'å',
            0x7E to 'Å',
            0x84.toByte() to 'é',
            0x85.toByte() to 'É',
            0x86.toByte() to 'ü',
            0x87.toByte() to 'Ü'
    ).associate { it.first.toByte() to it.second }

    /**
     * '_' has no reverse entry here: it encodes to 0x20, which decodes back as a plain space.
     */
    private val charToByte = listOf<Pair<Char, Number>>(
            '\n' to 0x0C,
            '_' to 0x20,
            'ö' to 0x5C,
            'Ö' to 0x5E,
            'ä' to 0x5F,
            'Ä' to 0x7B,
            '€' to 0x7C,
            'å' to 0x7D,
            'Å' to 0x7E,
            'é' to 0x84.toByte(),
            'É' to 0x85.toByte(),
            'ü' to 0x86.toByte(),
            'Ü' to 0x87.toByte()
    ).associate { it.first to it.second.toByte() }

    inner class GardariaEncoder : CharsetEncoder(this, 1.0f, 1.0f) {
        override fun encodeLoop(buffIn: CharBuffer, buffOut: ByteBuffer): CoderResult {
            while (buffIn.remaining() > 0) {
                // Returning before get consumes nothing, so the caller can drain the output and
                // call again without losing a character.
                if (!buffOut.hasRemaining())
                    return CoderResult.OVERFLOW
                val ch = buffIn.get()
                // Unmapped characters keep their low byte, e.g. 'A' (0x41) becomes 0x41.
                buffOut.put(charToByte[ch] ?: ch.toByte())
            }
            return CoderResult.UNDERFLOW
        }
    }

    inner class GardariaDecoder : CharsetDecoder(this, 1.0f, 1.0f) {
        override fun decodeLoop(buffIn: ByteBuffer, buffOut: CharBuffer): CoderResult {
            while (buffIn.remaining() > 0) {
                if (!buffOut.hasRemaining())
                    return CoderResult.OVERFLOW
                val b = buffIn.get()
                // NUL bytes are consumed but produce no character, so the output can be shorter
                // than the input.
                if (b == 0.toByte())
                    continue // skip NUL bytes
                val ch = byteToChar[b]
                buffOut.append(ch ?: b.toChar())
            }
            return CoderResult.UNDERFLOW
        }
    }

    override fun newEncoder(): GardariaEncoder = GardariaEncoder()
    override fun newDecoder(): GardariaDecoder = GardariaDecoder()

    /**
     * Reports no other charset as a subset, not even itself.
     */
    override fun contains(cs: Charset): Boolean = false
}
