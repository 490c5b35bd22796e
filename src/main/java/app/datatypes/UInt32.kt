package app.datatypes

/**
 * An unsigned 32-bit value of the meter's binary protocol.
 */
open class UInt32(val value: Long) {
    fun intValue(): Int = value.toInt()

    val intValue: Int get() = value.toInt()

    fun longValue(): Long = value

    override fun equals(other: Any?): Boolean = other is UInt32 && other.javaClass == javaClass && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.toString()
}
