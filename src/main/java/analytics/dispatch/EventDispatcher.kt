package analytics.dispatch

import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import app.user.SessionInfo
import json.JsonObject2

/**
 * The SDK's own events (EventRecord) as the analytics backend takes them: each one stamped with
 * the time, the signed-in account, the app and the device. Other events are left to other adapters.
 */
internal class EventDispatcher(
    private val session: SessionInfo,
    private val appInfo: AppInfo,
    private val platform: BluetoothConfig,
    private val timestamp: (Long) -> String,
) : DispatcherProvider {
    override fun getTag() = "sdk"

    override fun adapt(event: EventTracker2.Event): JsonObject2? {
        val record = event as? EventRecord ?: return null
        val device = platform.connectionInfo()
        return JsonObject2()
            .put("category", record.category).put("action", record.action).put("label", record.label)
            .put("value", record.value).put("payload", record.payload)
            .put("timestamp", timestamp(platform.clock().now()))
            .put("userUuid", session.userUUID).put("organizationUuid", session.organizationUUID)
            .put("appId", appInfo.appId).put("appVersion", appInfo.appVersion()).put("sdkVersion", appInfo.sdkVersion())
            .put("deviceModel", device.model()).put("osVersion", device.apiLevel())
    }
}
