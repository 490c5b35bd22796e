package app.datatypes

/**
 * A 32-bit (or 24-bit) unsigned count or sum of the meter's binary protocol.
 */
class Amount(value: Long) : UInt32(value) {
    constructor(value: Int) : this(value.toLong())
}
