package app.datatypes

/**
 * An unsigned 32-bit value of the meter's binary protocol.
 */
open class FareAmount(val value: Long) {
    fun intValue(): Int = value.toInt()

    val intValue: Int get() = value.toInt()

    fun longValue(): Long = value

    override fun equals(other: Any?): Boolean = other is FareAmount && other.javaClass == javaClass && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value.toString()
}
