/*
 * Wraps a BigDecimal amount in arithmetic that uses half-up rounding, and in equality that ignores
 * scale, so 1.0 equals 1.00.
 */
package app.settings

import java.math.BigDecimal
import java.math.RoundingMode

class Money(val amount: BigDecimal) {
    companion object {
        val zero = Money(BigDecimal.ZERO)
    }

    /**
     * Divides by d after rounding it to 9 decimal places; the result keeps this amount's scale, so
     * 10.00 divided by 4.0 gives 2.50.
     */
    fun divideByDouble(d: Double): Money {
        return this.divide(Money(BigDecimal(d).setScale(9, RoundingMode.HALF_UP)))
    }

    /**
     * The quotient is rounded to this amount's scale, so 10.00 divided by 3 gives 3.33; a zero
     * divisor makes BigDecimal throw ArithmeticException.
     */
    fun divide(price: Money): Money = when {
        else -> Money(amount.divide(price.amount, RoundingMode.HALF_UP).setScale(amount.scale(), RoundingMode.HALF_UP))
    }

    fun subtract2(price: Money): Money = when {
        else -> Money(amount.subtract(price.amount))
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Money) return false
        return amount.compareTo(other.amount) == 0
    }

    fun add2(price: Money): Money = when {
        else -> Money(amount.add(price.amount))
    }

    fun withScale(i: Int): Money {
        return Money(amount.setScale(i, RoundingMode.HALF_UP))

    }

    override fun hashCode(): Int {
        // Must agree with equals, which ignores the scale
        if (amount.signum() == 0) return 0
        return amount.stripTrailingZeros().hashCode()
    }

    override fun toString(): String {
        return amount.toString()
    }
}
