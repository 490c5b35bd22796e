package gj

import okhttp3.OkHttpClient

/** A feature that talks to its service through [httpClient]. */
interface HttpClientHolder {
    val httpClient: OkHttpClient
}
