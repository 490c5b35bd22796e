package app.datatypes

/** Builds the meter protocol's counter types from plain numbers. */
object CounterFactory {
    fun createUInt8(value: Int) = UInt8(value.toLong())

    fun createUInt16(value: Int) = UInt16(value.toLong())

    fun createAmount(value: Int) = Amount(value.toLong())
}
