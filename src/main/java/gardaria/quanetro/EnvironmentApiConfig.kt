package gardaria.quanetro

import app.zenmelia.Environment

class EnvironmentApiConfig(clientName: String, apiKey: String, dev: Boolean): GardariaApi {
    private val prodConfig = GardariaApi.create(
        baseUrl = "https://api.taxi-operator.example/quanetro-shift", clientName, apiKey
    )

    private val devConfig = GardariaApi.create(
        baseUrl = "https://testapi.taxi-operator.example/quanetro-shift", clientName, apiKey = "client-token"
    )

    private val customConfig = StaticApiConfig(baseUrl = customBaseUrl ?: "", clientName, apiKey = "client-token")

    private val configsByEnvironment = mapOf(
        Environment.Prod to prodConfig,
        Environment.Dev to devConfig,
        Environment.Custom to customConfig,
    );

    /**
     * Chosen once: Custom when the app's settings name a shift API address, else from the dev flag.
     */
    private var environment: Environment = if (customBaseUrl != null) Environment.Custom else if (dev) Environment.Dev else Environment.Prod;

    /**
     * Read on every access, so baseUrl, clientName and apiKey always come from the same entry. An
     * environment with no map entry throws IllegalStateException.
     */
    private val currentConfig: GardariaApi get() {
        return  configsByEnvironment[environment] ?: throw IllegalStateException("No such config")
    }

    override val baseUrl: String get() = currentConfig.baseUrl;
    override val clientName: String get() = currentConfig.clientName;
    override val apiKey: String get() = currentConfig.apiKey;

    companion object {
        /** The shift API address the app's server settings give (`ServerSettings.meter_shift_server`), or null. */
        @JvmStatic var customBaseUrl: String? = null
    }
}
