package http

import kotlinx.serialization.json.Json

/** An answer as the account calls keep it: status, headers, the raw body and the body read from it. */
data class HttpResponse<T>(
    val code: Int,
    val message: String,
    val headers: List<String>,
    val rawBody: String,
    val body: T?,
) {
    fun <R> withBody(body: R?) = HttpResponse(code, message, headers, rawBody, body)
}

private val json = Json { ignoreUnknownKeys = true }

/** The JSON settings the SDK reads server answers with: unknown keys are skipped. */
fun defaultJson(): Json = json
