/*
 * Turns values into uppercase two-digit hexadecimal ASCII text per byte, and writes shorts low
 * byte first. Example: 0x1234 becomes "3412".
 */
package app.dispatch

class HexEncoder : TextEncoding {

    override fun encodeShort(s: Short): ByteArray {
        val hi = s.toInt() shr 8 and 0xFF
        val lo = s.toInt() and 0xFF
        val str = "%02X".format(lo.toByte()) + "%02X".format(hi.toByte())
        return str.toByteArray(Charsets.US_ASCII)
    }

    override fun encodeByte(b: Byte): ByteArray {
        return "%02X".format(b.toByte()).toByteArray(Charsets.US_ASCII)
    }
}
