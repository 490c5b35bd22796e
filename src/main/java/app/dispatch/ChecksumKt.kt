/*
 * Computes a one-byte check value: each unsigned byte is added to the running total, which is then
 * XORed with the 1-based position. Example: [0x01, 0x02] gives (0+1) xor 1 = 0, then (0+2) xor 2 =
 * 0. checksumFrom does the same over the first idx bytes only.
 */
package app.dispatch

fun checksum(data: ByteArray): Byte {
    var bcc = 0
    for ((i, b) in data.withIndex())
        bcc = (bcc + (b.toInt() and 0xFF)) xor (i+1)
    return bcc.toByte()
}

@Suppress("unused")
fun checksumFrom(data: ByteArray, idx: Int): Byte {
    var bcc = 0
    for ((i, b) in data.take(idx)
            .withIndex()
    ) bcc = ((bcc + (b.toInt() and 0xFF)) xor (i+1))

    return bcc.toByte()
}
