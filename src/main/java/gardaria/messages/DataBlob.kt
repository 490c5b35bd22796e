/*
 * Wraps a raw byte payload with no wire tag, compared by content: two blobs with the same bytes
 * are equal and hash alike, and toString lists the bytes.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class DataBlob protected constructor() : SimpleCommand(null) {
    
    companion object {
        
    }
    
    /**
     * Starts as null; reading it while null throws NullPointerException, and so do equals,
     * hashCode and toString.
     */
    val data: ByteArray? = null
        get() = field!!

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DataBlob
        if (!data.contentEquals(other.data)) return false
        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    override fun toString(): String {
        return "DataBlob(data=${data.contentToString()})"
    }
    
}
