package app.syririo

import android.util.Log
import app.logging.TagLogger

class LogcatLogger : TagLogger {

    /**
     * Only Debug output is dropped for these tags; Info, Warning and Error always log. The match
     * is on the bare tag, before the "Quanetro." prefix is added.
     */
    private val ignoredTags = listOf(
        "Protocol",
        "MessageDataFactory",
        "MessageFactory",
        "MessageMapper",
        "GardariaQuanetroClient",
        "RequestResponseDispatcher",
        "GardariaQuanetroClient",
        "GardariaQuanetroAPI",
        "EventSubscriberManagerImpl",
        "debugPrintObject",
        "PACKET",
        "MESSAGE",
        "GardariaHTTPClient",
        "MessageBodyMapper",
        "ShiftService",
        "TripService",
        "Retry",
        "BleProtocol",
        "ConnectionFlow"
    )

    override fun log(level: TagLogger.Level, tag: String, message: String) {
        // Every level logs under a prefixed tag, e.g. "Retry" becomes "Quanetro.Retry".
        val quanetroTag = "Quanetro.$tag"
        when (level) {
            TagLogger.Level.Debug -> {
                if (ignoredTags.contains(tag)) return
                Log.d(quanetroTag, message)
            }

            TagLogger.Level.Info -> Log.i(quanetroTag, message)
            TagLogger.Level.Warning -> Log.w(quanetroTag, message)
            TagLogger.Level.Error -> Log.e(quanetroTag, message)
        }
    }
}
