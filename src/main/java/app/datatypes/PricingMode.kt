package app.datatypes

/**
 * Unknown is a mode of its own, next to the three real pricing modes.
 */
enum class PricingMode {
    WaitingTime,
    Distance,
    WaitingTimeAndDistance,
    Unknown;

    /**
     * The empty companion lets other files declare extensions on PricingMode.Companion.
     */
    companion object
}
