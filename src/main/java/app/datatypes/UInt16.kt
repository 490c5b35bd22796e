package app.datatypes

/**
 * An unsigned 16-bit value of the meter's binary protocol (identifiers, CRCs, dates).
 */
class UInt16(value: Long) {
    val value: Long = value and 0xFFFF

    constructor(value: Short) : this(value.toLong())

    fun intValue(): Int = value.toInt()

    fun longValue(): Long = value

    fun shortValue(): Short = value.toShort()

    override fun equals(other: Any?): Boolean = other is UInt16 && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.toString()
}
