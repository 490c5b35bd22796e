/*
 * Outcomes of a cancel request, one data-free object per case.
 */
package app.qrc.socket

sealed class CancelResult {
    object Cancelled : CancelResult()
    object Unknown : CancelResult()
    object Forbidden : CancelResult()
    object NotFound : CancelResult()
    object Rejected : CancelResult()
    object Timeout : CancelResult()
}
