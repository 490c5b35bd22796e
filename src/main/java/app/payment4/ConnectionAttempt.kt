package app.payment4

/** What the transport navigator found to connect over: Bluetooth, or a USB transport already open. */
sealed class ConnectionAttempt {
    object Bluetooth : ConnectionAttempt()
    class Connected(val transport: PaymentProcessor) : ConnectionAttempt()
}
