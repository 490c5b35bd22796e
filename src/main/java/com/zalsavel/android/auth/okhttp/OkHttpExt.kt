package com.zalsavel.android.auth.okhttp

import http.DefaultHttpClient
import http.Headers
import http.HttpClient
import http.Interceptor
import http.Response
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The SDK's HttpClient over this OkHttpClient: a request runs through the SDK client's chain and
 * goes out through OkHttp, with its interceptors, cookie jar and timeouts.
 */
fun OkHttpClient.asHttpClient(): HttpClient = DefaultHttpClient.Builder()
    .withConnectTimeout(connectTimeoutMillis.toLong())
    .withReadTimeout(readTimeoutMillis.toLong())
    .addInterceptor(OkHttpCall(this))
    .build()

/** The chain's last link: sends the request with OkHttp; only a 2xx answer has a body, others a message. */
private class OkHttpCall(private val client: OkHttpClient) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response<String> {
        val request = chain.request
        val body = request.body?.let { it.stream.use { stream -> stream.readBytes() }.toRequestBody(it.contentType.headerValue.toMediaTypeOrNull()) }
        val call = okhttp3.Request.Builder().url(request.url.toUrlString())
            .method(request.method.value, body ?: if (request.method.value in setOf("POST", "PUT")) ByteArray(0).toRequestBody() else null)
        request.headers.forEach { (name, values) -> call.header(name, values.joinToString(",")) }
        client.newCall(call.build()).execute().use { answer ->
            val text = answer.body?.string()
            return Response(
                answer.code, text.takeIf { answer.isSuccessful }, if (answer.isSuccessful) null else text,
                Headers().apply { answer.headers.toMultimap().forEach { (name, values) -> put(name, values.toMutableList()) } },
                request,
            )
        }
    }
}
