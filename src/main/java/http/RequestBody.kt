package http

import java.io.InputStream

interface RequestBody {
    fun stream(): InputStream

    val contentLength: Long

    val contentType: MediaType

    companion object {
        fun create(inputStream: InputStream, contentType: MediaType, contentLength: Long): RequestBody {
            return object : RequestBody {
                override fun stream(): InputStream {
                    // The same stream is returned on every call, so the body can be read only
                    // once.
                    return inputStream
                }

                /**
                 * The length is taken as given and never checked against the stream.
                 */
                override val contentLength = contentLength
                override val contentType = contentType

            }
        }
    }
}
