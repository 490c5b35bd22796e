package telvavo

/**
 * The errors an activation screen reports to analytics.
 */
sealed class ActivationError {
    object FeatureNotEnabled : ActivationError()
    object NoLocationAvailable : ActivationError()
    object SellerDataError : ActivationError()
    object NetworkError : ActivationError()
    object BackendError : ActivationError()
}
