/*
 * Decodes the "SZ" message into a list of one-byte shift buckets and tells which shifts are empty.
 * A bucket equal to zero marks an empty shift; any other value means the shift holds data. bucket
 * reads each element and throws EOFException once the reader has no byte left.
 */
package gardaria.messages

import app.datatypes.SimpleCommand
import app.datatypes.UInt8
import app.datatypes.uint8
import app.binary.ByteReader
import app.binary.MessageMapper
import app.dispatch.ListSpec
import java.io.EOFException

/** On the wire: one byte a bucket, to the end of the message. */
class EmptiedShifts protected constructor(
    @ListSpec(size = Int.MAX_VALUE, parseFn = "bucket") buckets: List<UInt8>,
) : SimpleCommand("SZ") {
    companion object {
        private val emptyShiftMarker = uint8(0)

        /**
         * readUnsignedByte gives 0 to 255, so a byte of 0xFF becomes 255, not -1.
         */
        fun bucket(reader: ByteReader, mapper: MessageMapper) =
            if (reader.available() == 0) throw EOFException() else UInt8(reader.readUnsignedByte())
    }
    
    val buckets: List<UInt8>? = buckets
        get() = field!!
    
    /**
     * Positions are 1-based: buckets [0, 5, 0] give [1, 3].
     */
    fun emptiedIndices() = buckets!!.mapIndexedNotNull<UInt8, Int> { index, shift -> if(shift == emptyShiftMarker) index+1 else null }
    
    /**
     * Takes a 0-based index, unlike the 1-based positions of emptiedIndices: with [0, 5, 0], 1
     * gives true and 0 gives false; 3 throws IllegalArgumentException, and a negative index throws
     * from the list access.
     */
    fun hasShiftData(shiftNumber: Int): Boolean {
        if (shiftNumber >= buckets!!.size) throw IllegalArgumentException("Invalid shift bucket index $shiftNumber")
        return buckets!![shiftNumber] != emptyShiftMarker
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EmptiedShifts) return false
        if (buckets != other.buckets) return false
        return true
    }

    override fun hashCode(): Int {
        return buckets.hashCode()
    }

    override fun toString(): String {
        return "EmptiedShifts(buckets=$buckets)"
    }
    
}
