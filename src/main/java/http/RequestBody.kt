package http

import java.io.InputStream

interface RequestBody {
    val stream: InputStream

    val contentLength: Long

    val contentType: MediaType

    companion object {
        fun create(inputStream: InputStream, contentType: MediaType, contentLength: Long): RequestBody {
            return object : RequestBody {
                // The same stream is returned on every read, so the body can be read only once.
                override val stream: InputStream = inputStream

                /**
                 * The length is taken as given and never checked against the stream.
                 */
                override val contentLength = contentLength
                override val contentType = contentType

            }
        }
    }
}
