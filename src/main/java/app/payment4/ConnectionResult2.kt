package app.payment4

import apdu.Packet

sealed interface ConnectionResult2 {
    object LoadingResult : ConnectionResult2
    object ErrorResult : ConnectionResult2
    /**
     * Only a successful result carries a response packet; the rest hold no data.
     */
    data class Successful(val response: Packet) : ConnectionResult2
    object IdleResult : ConnectionResult2
}
