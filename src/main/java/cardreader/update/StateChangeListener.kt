package cardreader.update

import app.connection.ConnectionState

/** Told of every connection state change of one card reader session, previous state first. */
fun interface StateChangeListener {
    fun onStateChanged(previous: ConnectionState, current: ConnectionState)
}
