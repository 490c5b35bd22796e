package telvavo

/**
 * Why activating QR payments (the merchant's onboarding) failed.
 */
sealed class ActivationFailure(private val name: String) {
    object NoLocation : ActivationFailure("NoLocation")
    object Forbidden : ActivationFailure("Forbidden")
    object Rejected : ActivationFailure("Rejected")
    object Unknown : ActivationFailure("Unknown")
    object Error : ActivationFailure("Error")

    override fun toString() = name
}
