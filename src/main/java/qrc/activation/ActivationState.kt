/*
 * States of the activation screen, which TelvaVoViewModelBase derives from activation results and
 * publishes as LiveData.
 */
package qrc.activation

import telvavo.ActivationFailure

sealed class ActivationState {
    class Ready(val ready: Boolean) : ActivationState()
    class Countdown(val seconds: Int = 0) : ActivationState()
    object Idle : ActivationState()
    object Loading : ActivationState()
    class Error(val error: ActivationFailure?) : ActivationState()
    object Done : ActivationState()
}
