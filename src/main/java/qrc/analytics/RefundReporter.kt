package qrc.analytics

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import json.JsonObject2

/**
 * The analytics events of one QR payment refund.
 */
interface RefundReporter {
    fun onReady()
    fun onSuccess()
    fun onInvalidated()
    fun reportRefundRejected()
    fun reportTechnicalFailure()
    fun reportNetworkError()
    fun reportNotAuthenticated()

    companion object Source
}

internal class RefundReporterImpl(
    private val paymentSessionId: String,
    private val config: Config,
    private val sdkInfo: AppInfo,
    private val eventLogger: EventTracker2,
) : RefundReporter {
    override fun onReady() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ViewedRefund")
    override fun onSuccess() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ViewedRefundSucceeded")
    override fun onInvalidated() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ClosedRefund")
    override fun reportRefundRejected() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ViewedRefundRejected")
    override fun reportTechnicalFailure() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ViewedTechnicalError")
    override fun reportNetworkError() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ViewedNetworkError")
    override fun reportNotAuthenticated() = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, "ViewedNotAuthenticated")
}

/** Posts one event of a QR feature under the shared APM name, the specific event as the action. */
internal fun postApmEvent(eventLogger: EventTracker2, config: Config, sdkInfo: AppInfo, paymentSessionId: String, eventName: String) {
    val extraInfo = JsonObject2()
    extraInfo.put("paymentSessionId", paymentSessionId)
    extraInfo.put("sdkVersionV2", sdkInfo.sdkVersion())
    eventLogger.track(EventRecord(config.category, eventName, config.label, "APM", extraInfo))
}
