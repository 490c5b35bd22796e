/*
 * Encodes bytes as Base64 text with the standard alphabet and '=' padding, turning each group of
 * three input bytes into four characters.
 */
package app.util

object Base64Encoder {

    private const val table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    private val indexByChar = table.mapIndexed { index, c -> c to index }.toMap()

    fun encode(data: ByteArray): String {
        // Counts the zero bytes needed to reach a multiple of three, and the outer % 3 turns 3
        // into 0: 4 bytes give 2, and 6 bytes give 0.
        val emptyBytes = (3 - (data.size % 3)) % 3
        val bits = (data + ByteArray(emptyBytes)).map { it.toInt() and 0xFF }.chunked(3)
                .flatMap {
                    val bits24 = (it[0] shl 16) or (it[1] shl 8) or it[2]
                    val x3part = bits24 shr 6
                    val x2part = x3part shr 6
                    // x1part needs no mask because a 24-bit value shifted right by 18 leaves at
                    // most six bits.
                    val x1part = x2part shr 6
                    listOf(x1part, x2part and 0x3F, x3part and 0x3F, bits24 and 0x3F).map(Int::toByte)
                }

        //add padding ('='), but remove padding characters for 0 bytes
        val base64 = bits.map { table[it.toInt()] }.joinToString("").dropLast(emptyBytes) +
                "=".repeat(emptyBytes).chunked(76).joinToString("\r\n")

        return base64
    }

}
