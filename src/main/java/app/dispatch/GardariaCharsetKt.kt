/*
 * Resolves a FieldSpec's charset by calling get on its charsetType.
 */
package app.dispatch

import java.nio.charset.Charset

fun FieldSpec.getCharset(): Charset = charsetType.get()
