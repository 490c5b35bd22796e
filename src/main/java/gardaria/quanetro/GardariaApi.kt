/*
 * Describes the base URL, client name and key a client needs; Factory.create returns a
 * StaticApiConfig holding them.
 */
package gardaria.quanetro

interface GardariaApi {
    val baseUrl: String
    val clientName: String
    val apiKey: String

    companion object Factory {
        fun create(baseUrl: String, clientName: String, apiKey: String): GardariaApi {
            return StaticApiConfig(baseUrl, clientName, apiKey)
        }
    }
}
