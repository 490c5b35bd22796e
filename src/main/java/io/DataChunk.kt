package io

/**
 * A window of bytes handed between the byte sinks and sources of the reader links.
 */
class DataChunk private constructor(private val data: ByteArray, private val offset: Int, val size: Int) {

    /** Copies [length] bytes starting [start] bytes into the chunk. */
    fun slice(start: Int, length: Int): ByteArray = data.copyOfRange(offset + start, offset + start + length)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun of(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset) = DataChunk(bytes, offset, length)
    }
}
