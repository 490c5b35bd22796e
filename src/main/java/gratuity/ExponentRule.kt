package gratuity

/**
 * How the reader rounds a tip: the currency exponent sent with the capture command. The account's
 * tipping settings round up unless the backend's gratuity currency exponent is "02" (cents).
 */
enum class ExponentRule(private val exponent: Int) {
    RoundUp(0),
    Exact(2);

    fun exponent(): Int = exponent
}
