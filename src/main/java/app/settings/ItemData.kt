package app.settings

/**
 * What one item of a shift-emptying run holds: nothing yet, a shift id, or the shift record.
 */
interface ItemData {
    class ShiftId(val shiftId: Int?) : ItemData

    companion object {
        fun empty(): ItemData = ShiftId(null)

        fun ofShiftId(shiftId: Int): ItemData = ShiftId(shiftId)

        fun withoutShiftId(): ItemData = ShiftId(null)
    }
}
