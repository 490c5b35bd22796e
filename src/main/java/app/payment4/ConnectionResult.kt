package app.payment4

import apdu.Packet

sealed interface ConnectionResult {
    object LoadingResult : ConnectionResult
    object ErrorResult : ConnectionResult
    /**
     * Only a successful result carries a response packet; the rest hold no data.
     */
    data class Successful(val response: Packet) : ConnectionResult
    object IdleResult : ConnectionResult
}
