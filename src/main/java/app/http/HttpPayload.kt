/*
 * Typed HTTP response whose withBody keeps every other field and swaps the body type.
 */
package app.http

data class HttpPayload<T>(val code: Int, val message: String, val headers: List<String>, val rawBody: String?, val body: T) {

    fun <R> withBody(body: R): HttpPayload<R> =
        HttpPayload(code, message, headers, rawBody, body)
}
