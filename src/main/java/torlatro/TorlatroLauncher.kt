package torlatro

import config.DevModeSettings
import core.ZettleSdk

/**
 * Starts the payment SDK from the app: registers the features with the SDK's registry, so the
 * screen host finds them.
 */
object TorlatroLauncher {
    @JvmStatic
    fun start(builder: TorlatroConfigBuilder) {
        DevModeSettings.devModeEnabled = builder.options.enabled
        builder.features.forEach { ZettleSdk.register(it) }
    }
}
