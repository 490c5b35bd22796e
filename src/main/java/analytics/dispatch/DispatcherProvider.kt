/*
 * Builds the event adapter for a session from app info, the Bluetooth config object and a
 * formatter that turns epoch milliseconds into UTC text.
 */
package analytics.dispatch

import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.user.SessionInfo
import analytics.dispatch.EventTracker2.EventAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

interface DispatcherProvider : EventAdapter {

    companion object Factory {

        fun create(sessionContext: SessionInfo, appInfo: AppInfo): DispatcherProvider {
            return EventDispatcher(
                sessionContext,
                appInfo,
                BluetoothConfig
            ) { timestamp ->
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH)
                // A new formatter is made on each call, so no formatter state is shared; timestamp
                // 0 gives 1970-01-01T00:00:00.000+0000.
                format.timeZone = TimeZone.getTimeZone("UTC")
                format.format(Date(timestamp))
            }
        }
    }
}
