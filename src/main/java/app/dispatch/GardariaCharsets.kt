package app.dispatch

import java.nio.charset.Charset

/** The character sets of the Gardaria meter's text fields. */
enum class GardariaCharsets(private val charsetName: String) {
    Default("ISO-8859-1");

    fun get(): Charset = Charset.forName(charsetName)
}

/** The character set of a text field: the meter's default. */
fun FieldSpec.getCharset(): Charset = GardariaCharsets.Default.get()
