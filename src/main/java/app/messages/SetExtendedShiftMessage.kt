package app.messages

import app.datatypes.Amount
import app.datatypes.CarId
import app.dispatch.PrinterCommand

/**
 * Break time in minutes is held as a CarId and expenses as an Amount.
 */
class SetExtendedShiftMessage (private val code: Byte = ShiftCommand.SetExtendedShiftData.code,
                               private val breakTimeInMinutes: CarId,
                               private val expenses: Amount
                              ): PrinterCommand("SV")
