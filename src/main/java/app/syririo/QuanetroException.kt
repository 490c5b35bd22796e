/*
 * Sealed exception base; NotConnectedException carries a fixed not-connected message.
 */
package app.syririo

internal sealed class QuanetroException(message: String) : Exception(message) {
    class NotConnectedException : QuanetroException("Quanetro not connected")
}
