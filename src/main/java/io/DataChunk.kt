package io

/** An immutable run of bytes passed between a device link and its readers and writers. */
class DataChunk private constructor(private val data: ByteArray) {

    val size: Int get() = data.size

    /** A copy of [length] bytes from [offset]. */
    fun slice(offset: Int, length: Int): ByteArray = data.copyOfRange(offset, offset + length)

    operator fun get(index: Int): Byte = data[index]

    fun toByteArray(): ByteArray = data.copyOf()

    override fun toString() = data.joinToString("") { "%02X".format(it) }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun of(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset) =
            DataChunk(bytes.copyOfRange(offset, offset + length))
    }
}
