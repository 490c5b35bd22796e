/*
 * Lets UI code record user actions and views as typed events: callers build an AnalyticsEvent and
 * pass it to track, and AnalyticsFactory.create supplies the implementation, an AnalyticsTracker
 * that turns each event into a record for the given EventTracker2.
 */
package analytics

import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.connection.ConnectionState
import analytics.dispatch.EventTracker2

abstract interface Analytics {
    fun track(event: AnalyticsEvent)

    /**
     * Sealed, so the expression-bodied when in AnalyticsTracker.track must name every subclass; a
     * new event without a branch there fails to compile.
     */
    sealed class AnalyticsEvent {
        class RefundTippingActivated(val enabled: Boolean) : AnalyticsEvent()

        object ClickedBuyReaderWizard : AnalyticsEvent()

        object ClickedBuyReaderHelp : AnalyticsEvent()

        class PinCancelledInApp(val payment: PaymentTransaction) : AnalyticsEvent()

        object ClickedContactSupport : AnalyticsEvent()

        class ErasedSignature(val payment: PaymentTransaction, val reader: ReaderDescriptor) : AnalyticsEvent()

        class ClickedForgetReader(val reader: ConnectionState) : AnalyticsEvent()

        class ClickedReadMore(val enabled: Boolean) : AnalyticsEvent()

        class ViewedForgetPopup(val reader: ConnectionState) : AnalyticsEvent()

        class ViewedReaderDetails(val reader: ConnectionState) : AnalyticsEvent()

        class ViewedReaderList(val readers: List<ConnectionState>) : AnalyticsEvent()

        class ViewedSettings(val enabled: Boolean) : AnalyticsEvent()
    }

    companion object AnalyticsFactory {
        /**
         * Builds a new tracker on each call.
         */
        fun create(eventTracker: EventTracker2): Analytics = AnalyticsTracker(eventTracker)
    }
}
