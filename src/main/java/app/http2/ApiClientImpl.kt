/*
 * Sends signed HTTP requests through an asynchronous client and reports each outcome to the
 * caller's upload callback. Every URL passes through the session's signUrl before it is parsed.
 * Each request method creates a fresh ResponseHandler and passes its onResponse and onFailure to
 * executeRequestAsync. Cookie lookups use a URL rebuilt from the signed one.
 */
package app.http2

import http.HttpClient
import http.HttpMethod
import http.HttpUrl
import http.MediaType
import http.RequestBody
import http.Response
import http.buildRequest
import okhttp3.Cookie
import okhttp3.CookieJar
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

internal class ApiClientImpl(
  private val session: AuthToken,
  private val httpClient: HttpClient,
  private val cookieJar: CookieJar,
  private val userAgent: String?
) : ApiClient {
  override fun getBaseUrl() = userAgent

  override fun sendRequest(
    url: String,
    params: Map<String, String>,
    callback: ApiClient.UploadCallback
  ) {
    val handler = ResponseHandler(session, callback)
    httpClient.executeRequestAsync({
      buildRequest {
        // Query parameters are added after signing, so signUrl only ever sees the bare URL.
        url(HttpUrl.Builder(HttpUrl.parse(session.signUrl(url))).apply {
          params.forEach {
            addQueryParameter(it.key, it.value)
          }
        }.build())
        method = HttpMethod.GET
      }
    }, handler::onResponse, handler::onFailure)
  }

  override fun getCookies(url: String): List<Cookie> {
    val parsed = HttpUrl.parse(session.signUrl(url))
    // Only the scheme, host and path segments are copied, so the cookie jar sees the scheme's
    // default port and no query string.
    val requestBuilder =
      okhttp3.HttpUrl.Builder()
        .scheme(parsed.scheme)
        .host(parsed.host)
    // Each path segment of the parsed URL is added to the builder before build() is called.
    for (segment in parsed.pathSegments) {
      requestBuilder.addPathSegment(segment)
    }
    val request = requestBuilder.build()
    return cookieJar.loadForRequest(request)
  }

  override fun sendForm(url: String, form: String, callback: ApiClient.UploadCallback) {
    val handler = ResponseHandler(session, callback)
    httpClient.executeRequestAsync({
      buildRequest {
        url(HttpUrl.parse(session.signUrl(url)))
        method = HttpMethod.POST
        body(object : RequestBody {
          override val contentType = MediaType.json()
          // The length counts UTF-8 bytes, not characters, and matches the UTF-8 stream below: for
          // "é" it is 2, not 1.
          override val contentLength = form.toByteArray(Charsets.UTF_8).size.toLong()
          // This is a getter, so each read gives a new stream that starts at the first byte.
          override val stream get() = form.byteInputStream()
        })
      }
    }, handler::onResponse, handler::onFailure)
  }

  override fun upload(
    path: String,
    fieldName: String,
    uploadFile: File,
    mimeType: String,
    fileName: String,
    callback: ApiClient.UploadCallback
  ) {
    val handler = ResponseHandler(session, callback)
    httpClient.executeRequestAsync(
      {
        buildRequest {
          url(HttpUrl.parse(session.signUrl(path)))
          method = HttpMethod.POST
          multipartBody {
            addPart {
              this.name = fieldName
              this.file = uploadFile
              this.fileName = fileName
              // The caller's mimeType always gets a UTF-8 charset added, even for binary files.
              contentType = MediaType(mimeType, Charset.forName("UTF-8"))
            }
          }
        }
      },
      handler::onResponse,
      handler::onFailure
    )
  }

  /**
   * Each request gets its own handler, and the only state it shares is the session that onResponse
   * may invalidate.
   */
  class ResponseHandler(
    val session: AuthToken,
    val callback: ApiClient.UploadCallback
  ) {

    fun onFailure(e: Throwable) {
      // Only an IOException reaches the callback. Any other throwable is rethrown to whoever
      // invoked onFailure.
      when (e) {
        is IOException -> callback.onFailure(e)
        else -> throw e
      }
    }

    fun onResponse(response: Response<String>) {
      // A server error drops the current session
      if (response.code in 500..599) {
        session.invalidate()
      }
      // Every response is reported as success, including 5xx ones, so the callback has to check
      // the wrapped response itself.
      callback.onSuccess(ResponseAdapter(session, response))
    }
  }
}
