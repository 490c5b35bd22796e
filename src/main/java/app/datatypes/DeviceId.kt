/*
 * Lists device addresses as singleton objects, each with a distinct single-bit Short value from
 * 0x0001 to 0x0200. fromValue maps a raw Short back to its object. It throws
 * IllegalArgumentException for any other value, including combined bits such as 0x0003. Packet
 * writes these values into its header.
 */
package app.datatypes

sealed class DeviceId(val value: Short) {
    object Device1     : DeviceId(0x0001)
    object Device2     : DeviceId(0x0002)
    object Device4     : DeviceId(0x0004)
    object Device8     : DeviceId(0x0008)
    object Device16    : DeviceId(0x0010)
    object Device32    : DeviceId(0x0020)
    object Device64    : DeviceId(0x0040)
    object Device128   : DeviceId(0x0080)
    object Device256   : DeviceId(0x0100)
    object Device512   : DeviceId(0x0200)

    /**
     * Prints the object's class name followed by its decimal value, e.g. Device16[16].
     */
    override fun toString(): String = "${this.javaClass.simpleName}[$value]"

    companion object {
        fun fromValue(s: Short) = when (s) {
            Device1   .value -> Device1
            Device2   .value -> Device2
            Device4   .value -> Device4
            Device8   .value -> Device8
            Device16  .value -> Device16
            Device32  .value -> Device32
            Device64  .value -> Device64
            Device128 .value -> Device128
            Device256 .value -> Device256
            Device512 .value -> Device512
            else -> throw IllegalArgumentException("Value $s is not a valid DeviceID")
        }

    }
}
