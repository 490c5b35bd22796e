package app.dispatch

/** How the meter protocol writes numbers into a frame, e.g. as ASCII hex digits. */
interface TextEncoding {

    fun encodeShort(s: Short): ByteArray

    fun encodeByte(b: Byte): ByteArray
}
