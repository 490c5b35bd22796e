/*
 * Formatting helpers for fixed-width text: word wrapping into lines of a set length, and centering
 * with padding.
 */
package app.util

import kotlin.math.min

// Splits the text at spaces into lines of at most maxLineLength characters, breaking words that do not fit.
fun String.wrapText(maxLineLength: Int): List<String> {
    val result = mutableListOf<String>()
    var line = ""
    this.split(' ').forEach { word ->
        var index = 0
        while (index < word.length) {
            // Takes as much of the word as still fits on the current line, and emits the line once
            // it is exactly full.
            word.substring(
                index,
                min(maxLineLength - line.length + index, word.length)
            ).let {
                index += it.length
                line += it
            }
            if (line.length == maxLineLength) {
                result.add(line)
                line = ""
            }
        }
        if (line.isNotEmpty()) line += " "
        // The line is flushed when fewer than two characters remain. For example, with a length of
        // 5, "ab cd" becomes "ab " and then "ab cd", which is emitted.
        if (maxLineLength - line.length < 2) {
            result.add(line.trim())
            line = ""
        }
    }
    if (line.isNotEmpty()) result.add(line.trim())
    return result
}

/**
 * When the gap is odd, the extra pad goes on the right: "ab" padded to 5 gives one pad before and
 * two after. Strings already at least length long are returned unchanged.
 */
fun String.padCenter(length: Int, pad: Char = ' '): String =
    length.minus(this.length).takeIf { it >= 1 }
        ?.let {
            val prefixLen = it / 2
            val postfixLen = prefixLen + if (it % 2 == 0) 0 else 1
            "" + pad.toString().repeat(prefixLen) + this + pad.toString().repeat(postfixLen)
        } ?: this
