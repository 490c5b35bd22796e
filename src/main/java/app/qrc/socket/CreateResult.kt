/*
 * Outcomes of a create request; only Created carries data, the location it returned.
 */
package app.qrc.socket

sealed class CreateResult {
    class Created(val location: String) : CreateResult()
    object Unknown : CreateResult()
    object Forbidden : CreateResult()
    object Unprocessable : CreateResult()
    object Rejected : CreateResult()
}
