/*
 * Writes a list of TLV items plus an optional UTF-8 context string to a binary stream and reads
 * the same layout back. The layout is an unsigned 16-bit item count, then each item as TlvMessage
 * encodes it, then a one-byte context length followed by the context bytes.
 */
package card.reader

import java.io.DataInputStream
import java.io.DataOutputStream

class PayloadMessage(
    val items: List<TlvMessage>,
    private val context: String?
) : Message2 {

    override fun getContext() = context

    override fun getParts(): List<TlvMessage> = items

    override fun writeTo(stream: DataOutputStream) = stream.run {
        writeShort(items.size)
        for (item in items) {
            item.writeTo(this)
        }
        // A length byte of 0xFF marks a missing context
        context?.let {
            val data = context.toByteArray(Charsets.UTF_8)
            // Only the low 8 bits of the size are written, so readFrom recovers the context only
            // when it encodes to at most 254 bytes.
            writeByte(data.size)
            write(data)
        } ?: writeByte(0xFF)
    }

    companion object READER {
        fun readFrom(stream: DataInputStream): PayloadMessage = stream.run {
            val items = mutableListOf<TlvMessage>()
            // The mask reads the count as unsigned, so 0xFFFF gives 65535 items rather than -1.
            var itemCount = readShort().toInt() and 0xFFFF
            while (--itemCount >= 0) {
                items.add(TlvMessage.FACTORY.read(stream))
            }
            val contextLength = readByte().toInt() and 0xFF
            val context = if (contextLength != 0xFF) ByteArray(contextLength).let {
                readFully(it)
                String(it, Charsets.UTF_8)
            } else {
                null
            }
            PayloadMessage(items, context)
        }
    }
}
