package app.datatypes

/**
 * An unsigned byte of the meter's binary protocol.
 */
class UInt8(value: Long) {
    val value: Long = value and 0xFF

    fun intValue(): Int = value.toInt()

    fun toInt(): Int = value.toInt()

    fun longValue(): Long = value

    fun byteValue(): Byte = value.toByte()

    override fun equals(other: Any?): Boolean = other is UInt8 && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.toString()
}

fun uint8(value: Int) = UInt8(value.toLong())
