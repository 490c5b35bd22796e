/*
 * Pairs a MIME type with an optional charset, precomputes its header value and offers shared
 * instances of common types.
 */
package http

import java.nio.charset.Charset

class MediaType(val mimeType: String, val charset: Charset?) {
    /**
     * JSON gives application/json; charset="UTF-8", while a null charset, as for octet-stream,
     * leaves the bare MIME type.
     */
    val headerValue: String = mimeType + (charset?.let { "; charset=\"${it.displayName()}\"" } ?: "")

    companion object {
        fun json(): MediaType {
            return JSON
        }

        private val TEXT_PLAIN = MediaType("text/plain", Charsets.UTF_8)

        private val JSON = MediaType("application/json", Charsets.UTF_8)

        private val FORM_URLENCODED = MediaType("application/x-www-form-urlencoded", Charsets.UTF_8)

        private val OCTET_STREAM = MediaType("application/octet-stream", null)

        fun octetStream(): MediaType {
            return OCTET_STREAM
        }

        fun formUrlEncoded(): MediaType {
            return FORM_URLENCODED
        }
    }
}
