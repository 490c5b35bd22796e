/*
 * Builds a form body. Fields are collected through FormField builders, then joined as key=value
 * pairs with "&" and turned into UTF-8 bytes. The bytes are exposed as a stream, with the body's
 * length and the type from MediaType.formUrlEncoded().
 */
package http

import java.io.ByteArrayInputStream
import java.io.InputStream

class FormBody private constructor(
    private val body: InputStream,
    override val contentType: MediaType,
    override val contentLength: Long
) : RequestBody {
    override val stream: InputStream get() = body

    class Builder {
        private val parameters = mutableMapOf<String, Any>()

        fun addField(block : FormField.Builder.() -> Unit): Builder {
            val field = FormField.Builder().apply { block() }.build()
            // Keys come already URL-encoded from FormField, so adding the same name twice keeps
            // only the last value.
            parameters[field.name] = field.value
            return this
        }

        fun build(): FormBody {
            val charset = Charsets.UTF_8
            // Insertion order is kept, so fields a=1 then b="x y" give "a=1&b=x+y", with
            // contentLength 9.
            val content = parameters.entries.joinToString("&") {
                it.key + "=" + it.value
            }.toByteArray(charset)

            return FormBody(
                body = ByteArrayInputStream(content),
                contentType = MediaType.formUrlEncoded(), contentLength = content.size.toLong()
            )
        }
    }
}
