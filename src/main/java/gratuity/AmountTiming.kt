package gratuity

/**
 * How a tip is asked for on the reader: as an extra amount, as the new total, or as one of the
 * merchant's percentages.
 */
sealed class AmountTiming {
    /** The style without its presets: two styles of one kind are the same choice. */
    fun kind(): Class<out AmountTiming> = javaClass

    /** The gratuity type code sent to the reader (the same numbering as the tipping analytics). */
    fun typeCode(): Int = when (this) {
        CustomTipSelection -> 1
        TotalAmountGratuity -> 2
        is PercentageGratuity -> 3
    }

    object CustomTipSelection : AmountTiming()

    object TotalAmountGratuity : AmountTiming()

    data class PercentageGratuity(val percentages: List<Int>) : AmountTiming()
}
