package app.cardreader.state

/**
 * Told when a payment session on the phone's own reader starts (the first active transaction) and
 * when it stops (no active transaction left).
 */
interface ReaderSessionListener {
    fun onStart()
    fun onStop()
}
