/*
 * Holds a QuanetroClientHelper around the given client and an ApiService built from
 * ServiceProvider on first use.
 */
package gardaria.quanetro

import app.api.ApiService
import app.api.ServiceProvider
import app.dispatch.QuanetroClient

class QuanetroRepository constructor(quanetroClient: QuanetroClient) : SetupApi {
    companion object {

    }

    private val helper: QuanetroClientHelper = QuanetroClientHelper(quanetroClient)
    private val apiClient: ApiService by lazy { ApiService(ServiceProvider.provide()) }
}
