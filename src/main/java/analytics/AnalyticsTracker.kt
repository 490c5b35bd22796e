/*
 * Turns each analytics event into an EventRecord and hands it to the wrapped sink. track sends
 * each event through one of three builders, for tipping, card reader or payment events; each
 * builder fixes the category and screen names, then funnels into sending, which fills a fresh JSON
 * body through a lambda. Optional body fields are added only when their argument is non-null, so
 * one builder serves events with different payloads.
 */
package analytics

import analytics.Analytics.AnalyticsEvent
import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import app.cardpayment.EntryMode
import app.cardpayment.PaymentTransaction
import app.cardpayment.ReaderDescriptor
import app.connection.ConnectionState
import json.JsonObject2

internal class AnalyticsTracker(private val sink: EventTracker2) : Analytics {
    /**
     * The when is the function's expression body, so it must be exhaustive; each branch yields the
     * result of sending.
     */
    override fun track(event: AnalyticsEvent) = when (event) {
        is AnalyticsEvent.RefundTippingActivated -> sendingTipping("RefundTippingActivated", isRefundTippingOn = event.enabled)
        is AnalyticsEvent.ClickedBuyReaderWizard -> sendingCardReader("Pairing", "Wizard", "ClickedBuyReader")
        // Singleton events may be matched by equality, as here, or by type, as above; for an
        // object both select the same branch.
        AnalyticsEvent.ClickedBuyReaderHelp -> sendingCardReader("Pairing", "HelpView", "ClickedBuyReader")
        is AnalyticsEvent.PinCancelledInApp -> sendingPayment("Payments", "Card", "Background", "CancelledByUser", event.payment, reason = "PinCancelledInApp")
        AnalyticsEvent.ClickedContactSupport -> sendingCardReader("Pairing", "HelpView", "ClickedContactSupport")
        is AnalyticsEvent.ErasedSignature -> sendingPayment("Payments", "Card", "Card", "ErasedSignature", event.payment, reader = event.reader)
        is AnalyticsEvent.ClickedForgetReader -> sendingCardReader("Settings", "ForgetPopup", "ClickedForgetReader", reader = event.reader)
        is AnalyticsEvent.ClickedReadMore -> sendingTipping("ClickedReadMore", isTippingOn = event.enabled)
        is AnalyticsEvent.ViewedForgetPopup -> sendingCardReader("Settings", "ForgetPopup", "ViewedForgetPopup", reader = event.reader)
        is AnalyticsEvent.ViewedReaderDetails -> sendingCardReader("Settings", "ReaderDetails", "ViewedReaderDetails", reader = event.reader)
        is AnalyticsEvent.ViewedReaderList -> sendingCardReader("Settings", "ReaderList", "ViewedReaderList", readersCount = event.readers.size)
        is AnalyticsEvent.ViewedSettings -> sendingTipping("Viewed", isTippingOn = event.enabled)
    }

    /**
     * Fixes category Settings, screen Tipping and subScreen TippingSettings; for example
     * ViewedSettings(true) becomes Settings/Tipping/TippingSettings/Viewed with isTippingOn true.
     */
    private fun sendingTipping(action: String, reader: ConnectionState? = null, isTippingOn: Boolean? = null, type: String? = null, isRefundTippingOn: Boolean? = null) = sendingTipping("Settings", "Tipping", "TippingSettings", action, reader, isTippingOn, type, isRefundTippingOn)

    /**
     * Prefixes category CardReader, so ClickedContactSupport becomes
     * CardReader/Pairing/HelpView/ClickedContactSupport with only the SDK version in its body.
     */
    private fun sendingCardReader(screen: String, subScreen: String, action: String, reader: ConnectionState? = null, readersCount: Int? = null) = sendingCardReader("CardReader", screen, subScreen, action, reader, readersCount)

    private fun sendingTipping(category: String, screen: String, subScreen: String, action: String, reader: ConnectionState? = null, isTippingOn: Boolean? = null, type: String? = null, isRefundTippingOn: Boolean? = null) = sending(category, screen, subScreen, action) {
        it.put("sdkVersionV2", "2.16.2")
        // Reader fields are written together or not at all; readerType is the model tag for the
        // configured capabilities and connectionState the label from connectionStateOf.
        reader?.let { r -> it.put("readerType", r.config.model.getTag(r.config.capabilities)).put("serialNumber", r.config.software.firmwareVersion).put("connectionState", connectionStateOf(r)) }
        // A false flag is still written; only null leaves the key out.
        isTippingOn?.let { tippingOn -> it.put("isTippingOn", tippingOn) }
        isRefundTippingOn?.let { refundTippingOn -> it.put("isRefundTippingOn", refundTippingOn) }
        type?.let { value -> it.put("type", value) }
    }

    private fun sendingCardReader(category: String, screen: String, subScreen: String, action: String, reader: ConnectionState? = null, readersCount: Int? = null) = sending(category, screen, subScreen, action) {
        it.put("sdkVersionV2", "2.16.2")
        reader?.let { r -> it.put("readerType", r.config.model.getTag(r.config.capabilities)).put("serialNumber", r.config.software.firmwareVersion).put("connectionState", connectionStateOf(r)) }
        readersCount?.let { count -> it.put("readersCount", count) }
    }

    /**
     * Payment identity fields go into every payment record; reader fields appear for
     * ErasedSignature and the reason for PinCancelledInApp.
     */
    private fun sendingPayment(category: String, screen: String, subScreen: String, action: String, payment: PaymentTransaction, reader: ReaderDescriptor? = null, entryMode: EntryMode? = null, reason: String? = null) = sending(category, screen, subScreen, action) {
        it.put("sdkVersionV2", "2.16.2")
        paymentFields(it, payment)
        reader?.let { r -> addReaderFields(it, r) }
        entryMode?.let { mode -> it.put("entryMode", entryModeOf(mode)) }
        reason?.let { value -> it.put("reason", value) }
    }

    /**
     * Tags the model by the descriptor's connection, unlike the ConnectionState path, which tags
     * it by capabilities.
     */
    private fun addReaderFields(json: JsonObject2, reader: ReaderDescriptor) {
        json
                .put("readerType", reader.model.getTag(reader.connection))
                .put("readerVersion", reader.status.softwareVersionName)
                .put("serialNumber", reader.firmwareVersion)
    }

    /**
     * Writes three keys: the session id as a string, the reference's value and the amount.
     */
    private fun paymentFields(json: JsonObject2, payment: PaymentTransaction) = json
            .put("paymentSessionId", payment.id.toString())
            .put("reference", payment.reference.value)
            .put("amount", payment.amount)

    /**
     * Creates a new JsonObject2 per event, runs block on it, and wraps it with the four name parts
     * in an EventRecord passed straight to the sink.
     */
    private inline fun sending(category: String, screen: String, subScreen: String, eventName: String?, noinline block: (JsonObject2) -> Unit) = sink.track(EventRecord(category, screen, subScreen, eventName, JsonObject2().apply(block)))

    /**
     * Maps each connection state type to an upper-case label for the connectionState field.
     */
    private fun connectionStateOf(state: ConnectionState) = when (state) {
        is ConnectionState.Disconnected -> "DISCONNECTED"
        is ConnectionState.Sleeping -> "SLEEPING"
        is ConnectionState.Connected -> "CONNECTED"
    }

    /**
     * Chip reads are reported as EMV and contactless reads as CONTACTLESS_EMV.
     */
    private fun entryModeOf(mode: EntryMode) = when (mode) {
        EntryMode.Chip -> "EMV"
        EntryMode.Magstripe -> "MAGSTRIPE"
        EntryMode.Contactless -> "CONTACTLESS_EMV"
    }
}
