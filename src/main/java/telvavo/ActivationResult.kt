package telvavo

/** How an activation ended, as the activation sheet's header reports it. */
sealed class ActivationResult {
    object Success : ActivationResult()
}
