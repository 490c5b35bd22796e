package app.features

/**
 * SDK-wide switches. The kill switch turns fast contactless off for every merchant, whatever their
 * beta features say (FastContactlessPolicy reads it for each contactless payment); it is off
 * unless the host sets it.
 */
object FeatureFlags {
    @Volatile
    var isKillSwitchOn: Boolean = false
}
