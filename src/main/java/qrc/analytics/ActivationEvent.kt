package qrc.analytics

import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import qrcview.ActivationView
import telvavo.ActivationError
import telvavo.ActivationFailure

/**
 * The analytics events of one activation (onboarding) of QR payments.
 */
interface ActivationEvent : ActivationView {
    companion object Source
}

internal class ActivationEventImpl(
    private val paymentSessionId: String,
    private val config: Config,
    private val sdkInfo: AppInfo,
    private val eventLogger: EventTracker2,
) : ActivationEvent {
    private fun post(eventName: String) = postApmEvent(eventLogger, config, sdkInfo, paymentSessionId, eventName)

    override fun onActivationStarted() = post("ClickedActivate")
    override fun onCancelled() = post("ClickedCancel")
    override fun onReadMoreOpened() = post("OpenedReadMore")
    override fun onGeneralTermsOpened() = post("OpenedGeneralTerms")
    override fun onPaymentTermsOpened() = post("OpenedPaymentTerms")
    override fun onPrivacyTermsOpened() = post("OpenedPrivacyTerms")
    override fun onSecondStepShown() = post("ViewedSecondStep")
    override fun onStepsDone() = post("ViewedAllSteps")
    override fun onActivationRequested() = post("ViewedActivation")
    override fun onFeatureDisabled() = post(activationErrorEventName(ActivationError.FeatureNotEnabled))
    override fun onActivationCompleted() = post("ViewedActivationCompleted")
    override fun onReadyChanged(ready: Boolean) = post(if (ready) "SwitchedOn" else "SwitchedOff")

    override fun onActivationFailed(failure: ActivationFailure) = post(
        activationErrorEventName(
            when (failure) {
                ActivationFailure.NoLocation -> ActivationError.NoLocationAvailable
                ActivationFailure.Forbidden -> ActivationError.FeatureNotEnabled
                ActivationFailure.Rejected -> ActivationError.SellerDataError
                ActivationFailure.Error -> ActivationError.NetworkError
                ActivationFailure.Unknown -> ActivationError.BackendError
            }
        )
    )
}
