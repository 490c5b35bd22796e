package gardaria.messages

/**
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over a range of a shift record, as the meter
 * writes it after the header and after each trip block.
 */
object CrcCalculatorFactory {
    class CrcCalculator {
        fun calculate(data: ByteArray, offset: Int, length: Int): Long {
            var crc = 0xFFFF
            for (i in offset until offset + length) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
                repeat(8) {
                    crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                }
                crc = crc and 0xFFFF
            }
            return crc.toLong()
        }
    }

    fun create(): CrcCalculator = CrcCalculator()
}
