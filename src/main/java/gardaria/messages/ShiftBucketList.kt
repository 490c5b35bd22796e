package gardaria.messages

import app.datatypes.Amount
import app.datatypes.SimpleCommand

/** The meter's shift buckets ("SO"): the shift id stored in each slot, 0 for an empty slot. */
class ShiftBucketList(val buckets: List<Amount>) : SimpleCommand("SO") {
    /** True when some slot holds a shift. */
    val hasShifts: Boolean get() = buckets.any { it.intValue() != 0 }
}
