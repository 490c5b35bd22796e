package gardaria.messages

import app.datatypes.Amount
import app.datatypes.SimpleCommand
import app.binary.ByteReader
import app.binary.MessageMapper
import app.dispatch.ListSpec
import java.io.EOFException

/**
 * The meter's shift buckets ("SO"): the shift id stored in each slot, 0 for an empty slot; on the wire 4 bytes a slot,
 * to the end of the message.
 */
class ShiftBucketList(@ListSpec(size = Int.MAX_VALUE, parseFn = "bucket") val buckets: List<Amount>) : SimpleCommand("SO") {
    companion object {
        fun bucket(reader: ByteReader, mapper: MessageMapper) =
            if (reader.available() == 0) throw EOFException() else Amount(reader.readUnsignedIntLE())
    }


    /** True when some slot holds a shift. */
    val hasShifts: Boolean get() = buckets.any { it.intValue() != 0 }
}
