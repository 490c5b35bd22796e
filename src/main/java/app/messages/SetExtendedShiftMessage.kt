package app.messages

import app.datatypes.Amount
import app.datatypes.UInt16
import app.dispatch.PrinterCommand

/**
 * Break time in minutes is held as a UInt16 and expenses as an Amount.
 */
class SetExtendedShiftMessage (private val code: Byte = ShiftCommand.SetExtendedShiftData.code,
                               private val breakTimeInMinutes: UInt16,
                               private val expenses: Amount
                              ): PrinterCommand("SV")
