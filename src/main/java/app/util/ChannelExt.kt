/*
 * Sends to the channel, but quietly drops the element if the channel is already closed for
 * sending.
 */
package app.util

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

suspend fun <T> SendChannel<T>.safeSend(element: T) {

    try {
        send(element)
    } catch (e: ClosedSendChannelException) {
        //ignore
    }
}
