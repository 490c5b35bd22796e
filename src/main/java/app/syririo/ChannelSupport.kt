/*
 * setConnected throws NullPointerException on every call; the companion object is empty.
 */
package app.syririo

internal class ChannelSupport {
    fun setConnected(connected: Boolean): Unit = throw NullPointerException()

    companion object
}
