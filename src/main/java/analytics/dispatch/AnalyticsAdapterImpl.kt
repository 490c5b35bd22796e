package analytics.dispatch

import app.sdk.info.AppInfo
import app.user.SessionInfo
import json.JsonObject2

/**
 * A card payment's attempt (the TimedEvent a reader registry tracks when a payment ends) as the
 * attempt report takes it, under HerdAttemptReport's tag: entry mode, start, duration, outcome, the
 * signed-in account and the app. Other events are left to other adapters.
 */
class AnalyticsAdapterImpl(private val userInfo: SessionInfo, private val appInfo: AppInfo) : AnalyticsAdapter {
    override fun getTag() = "herd"

    override fun adapt(event: EventTracker2.Event): JsonObject2? {
        val attempt = event as? TimedEvent ?: return null
        val outcome = when (val extras = attempt.extras) {
            is Event.NamedEvent -> extras.name
            Event.Completed -> "Completed"
            Event.EmptyEvent -> null
        }
        return JsonObject2()
            .put("entryMode", (attempt.source as? ReportState.Text)?.text).put("startedAt", attempt.timestamp)
            .put("duration", CachedDurationFormatter.FACTORY.format(attempt.duration)).put("outcome", outcome)
            .put("userUuid", userInfo.userUUID).put("organizationUuid", userInfo.organizationUUID)
            .put("appId", appInfo.appId).put("appVersion", appInfo.appVersion()).put("sdkVersion", appInfo.sdkVersion())
    }
}
