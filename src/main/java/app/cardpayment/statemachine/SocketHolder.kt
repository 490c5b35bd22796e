package app.cardpayment.statemachine

/** A connection state that holds the open pinpad link. */
interface SocketHolder {
    val socket: Socket2
}
