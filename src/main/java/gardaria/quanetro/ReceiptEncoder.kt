/*
 * Turns TextDocument output into the byte stream for a receipt printer. renderText wraps each text
 * to the width of its font size, pads it by alignment, sends a size code when the size changes and
 * maps characters to printer codes, while renderLineBreak ends short lines with 0x0c. Both share
 * the buffer, the last line length and the last size sent, so calls must follow document order
 * before buildPrintData adds the trailer.
 */
package gardaria.quanetro

import app.util.padCenter
import app.util.wrapText
import text.layout.TextDocument

class ReceiptEncoder : TextDocument.Processor {

    companion object {

        private val specialChars = mapOf(
            '_' to 0x20.toByte(),
            'ö' to 0x5c.toByte(),
            'Ö' to 0x5e.toByte(),
            'ä' to 0x5f.toByte(),
            'Ä' to 0x7b.toByte(),
            '€' to 0x7c.toByte(),
            'å' to 0x7d.toByte(),
            'Å' to 0x7e.toByte(),
            'é' to 0x84.toByte(),
            'É' to 0x85.toByte(),
            'ü' to 0x86.toByte(),
            'Ü' to 0x87.toByte(),
        )

        /**
         * Accepts 0x20 to 0x7e, the size codes and special letters 0x80 to 0x87, and 0x0c.
         */
        private fun isPrintable(b: Byte): Boolean = run {
            // Compared unsigned, printer codes from 0x80 up are negative as Byte
            val value = b.toInt() and 0xff
            (value in 0x20..0x7e) ||
            (value in 0x84..0x87) ||
            (value in 0x80..0x83) ||
            value == 0x0c
        }

    }

    private val buffer = mutableListOf<Byte>()

    private var lineLength = 0
    /**
     * Holds the last font size sent; starting at Large means Large text gets no size code before
     * it.
     */
    private var alignment = TextDocument.FontSize.Large

    private fun charsPerLine(context: TextDocument.Context): Int = charsPerLineForSize(context.fontSize)

    private fun charsPerLineForSize(size: TextDocument.FontSize): Int = when (size) {
        TextDocument.FontSize.Small -> 48
        TextDocument.FontSize.Medium -> 48
        TextDocument.FontSize.Large -> 24
        TextDocument.FontSize.XLarge -> 24
    }

    override fun renderText(text: String, context: TextDocument.Context) {

        if (text.isNullOrEmpty())
            return

        val lines = text.wrapText(charsPerLine(context)).map {
            when (context.alignment) {
                TextDocument.Alignment.Left -> it.padEnd(charsPerLine(context))
                TextDocument.Alignment.Center -> it.padCenter(charsPerLine(context))
                TextDocument.Alignment.Right -> it.padStart(charsPerLine(context))
            }
        }

        if (alignment != context.fontSize) {

            // set size here

            val code = when (context.fontSize) {
                TextDocument.FontSize.Small -> 0x82
                TextDocument.FontSize.Medium -> 0x83
                TextDocument.FontSize.Large -> 0x80
                TextDocument.FontSize.XLarge -> 0x81
            }

            if (buffer.isNotEmpty()) {
                // Before a size switch, a partly filled line is ended with 0x0c; e.g. after 10
                // characters at Large (width 24) it is added, after exactly 24 it is not.
                if (lineLength != 0 && lineLength != charsPerLineForSize(alignment)) {
                    buffer.add(0x0c.toByte())
                }
            }
            buffer.add(code.toByte())

            alignment = context.fontSize
        }

        lineLength = lines.lastOrNull()?.length ?: 0
        buffer.addAll(
            lines.joinToString("").map {
                // Map to the printer's character codes, unprintable ones become spaces
                val byte = specialChars[it] ?: it.code.toByte()

                if (isPrintable(byte)) {
                    byte
                } else {
                    0x20.toByte()
                }

            }
        )
    }

    override fun renderLineBreak() {
        // A break after a full-width line adds nothing, but a break with lineLength 0, as right
        // after another break, adds 0x0c, so repeated breaks give blank lines.
        if (lineLength < charsPerLineForSize(alignment)) {
            buffer.add(0x0c.toByte())
        }
        lineLength = 0
    }

    public fun getBytes(): List<Byte> {
        return buffer
    }

    public fun buildPrintData(): List<Byte> {

        val feedBuffer = List(1) { 0x0c.toByte() }

        // Returns a new list and leaves the buffer unchanged; 0x81 is the XLarge size code.
        return buffer + 0x0c.toByte() + 0x81.toByte() + feedBuffer + 0x0d.toByte()

    }

}
