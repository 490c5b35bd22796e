/*
 * Maps the meter's money precision to a BigDecimal scale, either way: from a digit count to a
 * constant, and from minor units to a decimal.
 */
package gardaria.messages

import java.math.BigDecimal

enum class DecimalPlaces {
    None, Cents, Mills;

    /**
     * Treats the number as minor units, so 1234 gives 1234 with None, 12.34 with Cents and 1.234
     * with Mills.
     */
    fun moneyToBigDecimal(number: Int): BigDecimal {
        return when(this) {
            None -> BigDecimal.valueOf(number.toLong(), 0)
            Cents -> BigDecimal.valueOf(number.toLong(), 2)
            Mills -> BigDecimal.valueOf(number.toLong(), 3)
        }
    }

    companion object {
        /** The number of decimal digits of the meter's money values: 0, 2 or 3. */
        fun parse(digits: Byte): DecimalPlaces = values().first { it.moneyToBigDecimal(1).scale() == digits.toInt() }
    }
}
