package app.dispatch

import java.nio.charset.Charset

/** The character sets of the Gardaria meter's text fields: the default, and its printer's (national letters in ASCII slots). */
enum class GardariaCharsets(private val charset: () -> Charset) {
    Default({ Charsets.ISO_8859_1 }),
    Printer({ GardariaCharset() });

    fun get(): Charset = charset()
}
