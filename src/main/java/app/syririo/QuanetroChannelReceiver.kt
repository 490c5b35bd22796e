package app.syririo

import kotlinx.coroutines.channels.ReceiveChannel

// Hands every element to the receiver until the channel is closed.
internal suspend fun <T> ReceiveChannel<T>.withChannelReceiver(receiver: Listener<T>) {
    // Suspends between elements and returns only once the channel is closed and drained.
    for (item in this) {
        // An exception thrown by onUpdate ends the loop and propagates to the caller.
        receiver.onUpdate(item)
    }
}
