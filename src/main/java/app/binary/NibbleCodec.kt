/*
 * Converts ASCII hex characters stored in a byte array into the bytes they encode, two characters
 * per byte, reading length bytes from offset.
 */
package app.binary

import app.logging.LoggerFactory2

/**
 * Decodes pairs of upper-case hex characters into bytes.
 */
object NibbleCodec {

    fun decode(data: ByteArray, offset: Int, length: Int): ByteArray {
        // An odd length logs an error and drops the last character rather than failing.
        val end = if ((length and 1) == 1) {
            LoggerFactory2.instance().log("NibbleDecoder", "Error in nibble decoding, data is uneven")

            length - 1
        } else {
            length
        }

        val decoded = ByteArray(end / 2)

        var index = 0
        // For example, the bytes '1','F','A','0' decode to 0x1F and 0xA0.
        for (i in 0 until end step 2) {
            decoded[index++] = hexPairToByte(data[offset + i], data[offset + i + 1])
        }
        return decoded

    }

    fun hexPairToByte(hiByte: Byte, loByte: Byte) =
        ((hexCharValue(hiByte).toInt() shl 4) or hexCharValue(loByte).toInt()).toByte()

    /**
     * Digits map to 0-9. Any other value below 'A' throws, and every value from 'A' upward is
     * counted as 10 plus its distance from 'A'.
     */
    fun hexCharValue(byte: Byte) = when {
        byte in '0'.code.toByte()..'9'.code.toByte() -> byte - '0'.code.toByte()
        byte < 'A'.code.toByte() -> throw IllegalArgumentException("Invalid nibble %02X".format(byte))
        else -> byte - 'A'.code.toByte() + 10
    }.toByte()
}
