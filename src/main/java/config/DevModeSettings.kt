package config

/**
 * Dev mode: features that are DevModeFeatures show their demo screens. Set from TorlatroOptions
 * when the SDK starts.
 */
object DevModeSettings {
    @JvmStatic
    var devModeEnabled: Boolean = false
}
