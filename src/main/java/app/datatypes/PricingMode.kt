package app.datatypes

/**
 * Unknown is a mode of its own, next to the three real pricing modes.
 */
enum class PricingMode {
    WaitingTime,
    Distance,
    WaitingTimeAndDistance,
    Unknown;

    companion object {
        /** The meter's mode code, in the order above; others read as Unknown. */
        fun parse(code: Byte): PricingMode = values().getOrElse(code.toInt()) { Unknown }
    }
}
