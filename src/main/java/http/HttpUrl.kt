package http

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A request URL, parsed and built by OkHttp's HttpUrl.
 */
class HttpUrl(private val url: okhttp3.HttpUrl) {
    val scheme: String get() = url.scheme
    val host: String get() = url.host
    val pathSegments: List<String> get() = url.pathSegments

    fun toUrlString(): String = url.toString()

    class Builder(httpUrl: HttpUrl) {
        private val builder = httpUrl.url.newBuilder()

        fun addQueryParameter(name: String, value: String?): Builder = apply { builder.addQueryParameter(name, value) }

        fun build(): HttpUrl = HttpUrl(builder.build())
    }

    companion object {
        /** Throws IllegalArgumentException for text that is no http or https URL. */
        fun parse(url: String): HttpUrl = HttpUrl(url.toHttpUrl())
    }
}
