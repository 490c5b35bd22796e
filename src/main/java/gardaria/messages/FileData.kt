/*
 * Holds a raw byte payload with no wire tag and offers two readings of it. parse hands the bytes
 * to a new MessageMapper to build a FileDataResult holding one Amount; toText decodes them as
 * UTF-8. Equality and hashing go by byte content.
 */
package gardaria.messages

import app.binary.ByteReader
import app.binary.MessageMapper
import app.datatypes.Amount
import app.datatypes.SimpleCommand

class FileData protected constructor() : SimpleCommand(null) {

    class FileDataResult {
        val result: Amount? = null
        get() = field!!
    }

    companion object { }

    val data: ByteArray? = null
    get() = field!!

    /**
     * A fresh mapper is built on each call, so no mapper state carries from one call to the next.
     */
    suspend fun parse(): FileDataResult {
        val mapper = MessageMapper()
        return mapper.read(FileDataResult::class, ByteReader(data!!), true)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FileData
        if (!data.contentEquals(other.data)) return false
        return true
    }

    suspend fun toText(): String {
        // Malformed UTF-8 sequences are replaced with the replacement character rather than
        // raising an error.
        return data!!.toString(Charsets.UTF_8)
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    override fun toString(): String {
        return "FileData(data=${data.contentToString()})"
    }

}
