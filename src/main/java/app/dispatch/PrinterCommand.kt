package app.dispatch

/**
 * A request to the meter: its two-letter command code, the code of the answer it waits for
 * (empty: none), and how it is timed. The constructor parameters of a subclass after these are
 * the request's body fields, written in order.
 */
open class PrinterCommand(
    commandSent: String,
    commandReceived: String = "",
    val timeoutDisabled: Boolean = false,
    val noResponseFromDevice: Boolean = false,
    val interCommandDelayMillis: Long = 0L,
    val isOptional: Boolean = false,
    val responseTimeoutMillis: Long = 0L,
    val staticTimeout: Boolean = false
) {
    val requestCommand: String = commandSent
    val responseCommand: String = commandReceived
}
