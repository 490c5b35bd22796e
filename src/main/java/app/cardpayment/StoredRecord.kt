/*
 * Writes a tag, a label and two long timestamps to a data stream and reads them back in that
 * order; the format has no markers, so write and read must change together.
 */
package app.cardpayment

import java.io.DataInputStream
import java.io.DataOutputStream

class StoredRecord(
    val tag: String,
    val label: String,
    val createdAt: Long,
    val expiresAt: Long,
) {

    fun write(stream: DataOutputStream) {
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes.
        stream.writeUTF(tag)
        stream.writeUTF(label)
        stream.writeLong(createdAt)
        stream.writeLong(expiresAt)
    }

    companion object Factory {
        fun read(stream: DataInputStream): StoredRecord {
            return StoredRecord(
                stream.readUTF(),
                stream.readUTF(),
                stream.readLong(),
                stream.readLong(),
            )
        }
    }
}
