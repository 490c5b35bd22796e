package gratuity

/**
 * How a tip is asked for on the reader: as an extra amount, as the new total, or as one of the
 * merchant's percentages.
 */
sealed class AmountTiming {
    object CustomTipSelection : AmountTiming()

    object TotalAmountGratuity : AmountTiming()

    data class PercentageGratuity(val percentages: List<Int>) : AmountTiming()
}
