/*
 * Collects printer bytes. Text is mapped through a character table that falls back to the
 * character code, and single control bytes are added for form feed and cut. toBytes returns the
 * bytes, optionally ending with 0x0D, and refuses more than 2048.
 */
package app.datatypes

import app.util.padCenter

class PrintBuffer() {
    private val bytes = ArrayList<Byte>()
    /**
     * Width that appendLine pads centred text to with '-'; cut sets it back to 24.
     */
    var lineWidth = 24
        private set

    constructor(block: (PrintBuffer) -> Unit) : this() {
        block(this)
    }

    fun appendBuffer(otherText: PrintBuffer) {
        this.bytes.addAll(otherText.bytes)
    }

    fun appendText(text: String) {
        for (char in text) {
            // Characters missing from charCodes use the low byte of their code, so codes above
            // 0xFF are truncated.
            val byte = charCodes.getOrElse(char) { char.code.toByte() }
            bytes.add(byte)
        }
    }

    fun appendLine(text: String = "") {
        appendText(text.padCenter(lineWidth, '-'))
    }

    fun formFeed() {
        bytes.add(0x0C)
    }

    fun cut() {
        bytes.add(0x80.toByte())
        lineWidth = 24
    }

    fun toBytes(asEnQuiry: Boolean): List<Byte> {
        val list: List<Byte> = if (asEnQuiry) bytes.plus(0x0D) else bytes

        // The limit counts the optional 0x0D, so 2048 content bytes plus that byte fail.
        if (list.count() > (2048)) {
            throw IllegalStateException(
                "Too much to print, need to print in two sessions."
            )
        }

        return list
    }

    companion object {
        /**
         * '_' prints as a space and '\n' as the form-feed byte 0x0C.
         */
        private val charCodes = mapOf(
            'Ä' to 0x7b.toByte(), 'Ö' to 0x5e.toByte(), 'Å' to 0x7e.toByte(),
            'ä' to 0x5f.toByte(), 'ö' to 0x5c.toByte(), 'å' to 0x7d.toByte(),
            '€' to 0x7c.toByte(), '_' to 0x20.toByte(), '\n' to 0x0c.toByte(),
            'é' to 0x84.toByte(), 'É' to 0x85.toByte(), 'Ü' to 0x87.toByte(), 'ü' to 0x86.toByte(),
        )
    }
}
