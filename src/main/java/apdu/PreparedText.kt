/*
 * Holds wrapped display text together with the line count that countLines measured for it.
 */
package apdu

data class PreparedText(val text: String, val lineCount: Int) {
    override fun toString(): String = "PrepareTextResult(text=$text, lineCount=$lineCount)"
}
