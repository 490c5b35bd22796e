package codec

object ByteCodec {
    private val DIGITS = "0123456789ABCDEF".toCharArray()

    /** Upper-case hex of bytes[offset, offset + length), two digits a byte. */
    @JvmStatic
    fun toHex(bytes: ByteArray, offset: Int, length: Int): String {
        val out = StringBuilder(length * 2)
        for (i in offset until offset + length) {
            val b = bytes[i].toInt()
            out.append(DIGITS[(b shr 4) and 0xF]).append(DIGITS[b and 0xF])
        }
        return out.toString()
    }

    /** Upper-case hex of bytes[offset, offset + length), as TlvMessage's factory reads it back. */
    @JvmStatic
    @JvmOverloads
    fun encode(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): String = toHex(bytes, offset, length)
}
