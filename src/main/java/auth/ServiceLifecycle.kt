package auth

import okhttp3.OkHttpClient

/** A source of service URLs kept up to date while it runs: the service table and the base URLs. */
interface ServiceLifecycle {
    fun start()

    fun stop()

    suspend fun refreshServices(client: OkHttpClient)

    suspend fun refreshBaseUrls(client: OkHttpClient)
}
