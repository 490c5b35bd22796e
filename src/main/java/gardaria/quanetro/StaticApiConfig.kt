/*
 * Holds a base URL, client name and API key given up front.
 */
package gardaria.quanetro

class StaticApiConfig(
    override val baseUrl: String,
    override val clientName: String,
    override val apiKey: String,
) : GardariaApi;
