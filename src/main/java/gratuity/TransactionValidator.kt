package gratuity

/**
 * Checks a tip before it is paid: no tip is Skipped, a negative one TooLow, and a tip above
 * [maxPercent] percent of the amount TooHigh.
 */
class TransactionValidator(val maxPercent: Long) {

    enum class ValidationResult {
        Valid,
        Skipped,
        TooHigh,
        TooLow
    }

    /**
     * [gratuity] is the tip in minor units on top of [amount]; [total] is the total the screen
     * shows, which the rule does not need.
     */
    fun validate(timing: AmountTiming, gratuity: Long, amount: Long, total: Long): ValidationResult =
        when {
            gratuity == 0L -> ValidationResult.Skipped
            gratuity < 0L -> ValidationResult.TooLow
            gratuity > amount * maxPercent / 100 -> ValidationResult.TooHigh
            else -> ValidationResult.Valid
        }

    /** The highest tip allowed on [amount], in the same minor units. */
    fun maxAmount(amount: Long): Long = amount * maxPercent / 100

    companion object {
        /** A tip may be at most the amount itself. */
        fun default(): TransactionValidator = TransactionValidator(100)
    }
}
