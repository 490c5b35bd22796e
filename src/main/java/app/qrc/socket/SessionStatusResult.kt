/*
 * Outcomes of a session status request; no case carries any data.
 */
package app.qrc.socket

sealed class SessionStatusResult {
    object Forbidden : SessionStatusResult()
    object NotFound : SessionStatusResult()
    object Accepted : SessionStatusResult()
    object Unknown : SessionStatusResult()
}
