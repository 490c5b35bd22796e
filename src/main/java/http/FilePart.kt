/*
 * Holds one file upload: its form field name, the file, the name sent for it and its media type,
 * usually assembled through the nested builder.
 */
package http

import java.io.File

class FilePart(
    val name: String,
    val file: File,
    val fileName: String,
    val contentType: MediaType
) {
    class Builder {
        var name: String? = null
        var file: File? = null
        var fileName: String? = null
        var contentType: MediaType = MediaType.octetStream()

        /**
         * Throws IllegalArgumentException if name or file was never set.
         */
        fun build(): FilePart {
            return FilePart(
                name = requireNotNull(name),
                file = requireNotNull(file),
                fileName = fileName ?: requireNotNull(file).name,
                contentType = contentType
            )
        }
    }
}
