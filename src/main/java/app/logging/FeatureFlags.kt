package app.logging

/** Named on/off switches the host app hands to the SDK. */
interface FeatureFlags {
    fun getBoolean(key: String, default: Boolean): Boolean
}
