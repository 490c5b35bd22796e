package qrc.analytics

import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo

/** Reports which of the info screen's links the merchant opened. */
interface InfoLinkNavigator {
    fun openReadMore()
    fun openPrivacyTerms()
    fun openGeneralTerms()
    fun openPaymentTerms()
}

/**
 * The analytics events of the QR payment info screen.
 */
interface PaymentInfoEvent : InfoLinkNavigator {
    companion object Source
}

internal class PaymentInfoEventImpl(
    private val paymentSessionId: String,
    private val config: Config,
    private val sdkInfo: AppInfo,
    private val eventLogger: EventTracker2,
) : PaymentInfoEvent {
    private fun post(eventName: String) = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, eventName)

    override fun openReadMore() = post("OpenedReadMore")
    override fun openPrivacyTerms() = post("OpenedPrivacyTerms")
    override fun openGeneralTerms() = post("OpenedGeneralTerms")
    override fun openPaymentTerms() = post("OpenedPaymentTerms")
}
