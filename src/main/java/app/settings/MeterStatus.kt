package app.settings

/** The taximeter's state as the app shows it. */
enum class MeterStatus {
    ForHire,
    Hired,
    Stopped,
    SpecialFunction,
    Idle,
}
