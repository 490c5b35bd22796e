/*
 * Reads a response frame in place. Bytes 2 to 3 hold a status word and bytes 4 to 5 a big-endian
 * payload length, and the payload and one LRC byte follow the six-byte header. Frames shorter than
 * six bytes report status -1 and length 0. isEncrypted returns the frame check, which is computed
 * once on first use.
 */
package apdu

import app.connection.Lrc

private const val EXPECTED = 0x11.toByte()

open class ResponseApdu(val bytes: ByteArray, val offset: Int, val length: Int) : Response {
    private val statusWord = if (length >= 6)
        bytes[offset + 2].toInt().and(0xFF).shl(8) or bytes[offset + 3].toInt().and(0xFF) else -1

    override fun getStatus(): Int = statusWord

    open val dataLength: Int = if (length >= 6)
        bytes[offset + 5].toInt().and(0xFF) or (bytes[offset + 4].toInt().and(0xFF).shl(8)) else 0

    // Valid when the frame starts with 0x11 and the byte after the payload matches its LRC
    private val lazyValid = lazy {
        // The checksum byte must lie inside the frame; for example, a payload length of 4 needs a
        // length of at least 11.
        if (length >= 6 && bytes[offset] == EXPECTED && dataLength + 6 < length) {
            val calculatedChecksum = Lrc.checksum(bytes, offset, dataLength + 6)
            val lastByte = bytes[offset + 6 + dataLength]
            calculatedChecksum == lastByte
        } else false
    }

    override fun isEncrypted() = lazyValid.value
}
