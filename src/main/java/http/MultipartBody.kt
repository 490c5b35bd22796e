package http

import java.io.InputStream
import java.util.UUID

/**
 * A multipart/form-data body of file parts, read in one pass from the files.
 */
class MultipartBody private constructor(
    override val stream: InputStream,
    override val contentType: MediaType,
    override val contentLength: Long
) : RequestBody {
    class Builder {
        private val parts = mutableListOf<FilePart>()

        fun addPart(block: FilePart.Builder.() -> Unit) {
            parts += FilePart.Builder().apply(block).build()
        }

        fun build(): MultipartBody {
            val boundary = UUID.randomUUID().toString()
            val body = ConcatInputStream()
            fun text(s: String) = s.toByteArray(Charsets.UTF_8).let { body.append(it.inputStream(), it.size.toLong()) }
            for (part in parts) {
                text("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: ${part.contentType.headerValue}\r\n\r\n")
                body.append(part.file.inputStream(), part.file.length())
                text("\r\n")
            }
            text("--$boundary--\r\n")
            return MultipartBody(body, MediaType("multipart/form-data; boundary=$boundary", null), body.length)
        }
    }
}
