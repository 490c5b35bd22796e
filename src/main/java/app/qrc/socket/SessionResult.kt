/*
 * Outcomes of a session request. Only Session carries data, the session details; the other cases
 * name a status or a kind of rejection.
 */
package app.qrc.socket

import qrc.transaction.QrcSessionDetails

sealed class SessionResult {
    class Session(val session: QrcSessionDetails) : SessionResult()
    object Conflict : SessionResult()
    object Unknown : SessionResult()
    object Forbidden : SessionResult()
    object Unprocessable : SessionResult()
    object NotFound : SessionResult()
    object InvalidProductName : SessionResult()
    object Rejected : SessionResult()
}
