package app.settings

import java.math.BigDecimal

/** A distance the meter measured, in kilometres (on the wire: 8 characters of kilometres). */
data class Distance(val kilometers: BigDecimal) {
    companion object : gardaria.messages.FieldDecoder {
        override fun byteSize() = 8

        override fun decode(buffer: ByteArray): Any = Distance(BigDecimal(String(buffer, Charsets.ISO_8859_1).trim()))
    }
}
