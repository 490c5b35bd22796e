package qrc.analytics

import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo

/**
 * The analytics events of the QR payment info screen.
 */
interface PaymentInfoEvent {
    companion object Source
}

internal class PaymentInfoEventImpl(
    val paymentSessionId: String,
    val config: Config,
    val sdkInfo: AppInfo,
    val eventLogger: EventTracker2,
) : PaymentInfoEvent
