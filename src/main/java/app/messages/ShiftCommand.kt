package app.messages

/** Sub-commands of the meter's shift request (SV), each sent as its code byte. */
enum class ShiftCommand(val code: Byte) {
    GetListOfShiftNumbers(1),
    GetShiftReport(2),
    GetShiftsEmptiedFlags(3),
    SetShiftEmptiedFlag(4),
    SetCarNumber(5),
    SetPaymentType(6),
    SetExtendedShiftData(7)
}
