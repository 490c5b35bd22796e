package com.torlatro.sdk.core.error

/**
 * Why the SDK screen host ended without a feature result; reported by its simple class name.
 */
sealed class TorlatroSDKFailureReason {
    object FeatureNotFound : TorlatroSDKFailureReason()
    object RequirementsNotMet : TorlatroSDKFailureReason()
}
