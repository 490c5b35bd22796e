package qrcview

import telvavo.ActivationFailure

/**
 * What an activation screen tells about the merchant's progress through it.
 */
interface ActivationView {
    fun onActivationStarted()
    fun onCancelled()
    fun onReadMoreOpened()
    fun onGeneralTermsOpened()
    fun onPaymentTermsOpened()
    fun onPrivacyTermsOpened()
    fun onSecondStepShown()
    fun onStepsDone()
    fun onActivationRequested()
    fun onFeatureDisabled()
    fun onActivationFailed(failure: ActivationFailure)
    fun onActivationCompleted()
    fun onReadyChanged(ready: Boolean)
}
