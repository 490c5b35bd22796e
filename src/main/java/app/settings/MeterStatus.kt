package app.settings

/** The taximeter's state as the app shows it. */
enum class MeterStatus {
    NoShiftStarted,
    ForHire,
    Hired,
    Stopped,
    SpecialFunction,
    Idle;

    /** The meter counts a trip: hired, or stopped before payment. */
    val countingMode: Boolean get() = this == Hired || this == Stopped
}
