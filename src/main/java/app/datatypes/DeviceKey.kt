/*
 * Gives each key a bit mask and folds a set of keys into one byte.
 */
package app.datatypes

enum class DeviceKey {
    OP, K1, K2, K3, K4, LongPress;

    val bit: Int get() = bitwise(this)

    companion object {
        // Sums each key's bit and adds 128, the same bit as LongPress; e.g. OP and K1 give 0x11 +
        // 0x80 = 0x91. Also passing LongPress gives 0x100, which toByte cuts to 0.
        fun toByteWithFlag(vararg keys: DeviceKey): Byte {
            var mask = keys.fold(0) { a, k -> a.plus(k.bit) } + 128
            return mask.toByte()
        }
        fun toByte(vararg keys: DeviceKey): Byte {
            return keys.fold(0) { a, k -> a.plus(k.bit) }
                .toByte()
        }
        private fun bitwise(x: DeviceKey) = when (x) {
            OP          -> 0x01
            K1          -> 0x10
            K2          -> 0x08
            K3          -> 0x04
            K4          -> 0x02
            LongPress   -> 0x80 // i.e. 128
        }
    }
}
