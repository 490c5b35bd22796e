package config

/** Switches of the card-reader payment screens; each is off until the host turns it on. */
enum class Features {
    /** The payment screens' transaction outcome sounds for cancelled payments (with the event log). */
    LOG_TRANSACTION_EVENTS_TO_SERVER;

    @Volatile
    var isEnabled: Boolean = false
}
