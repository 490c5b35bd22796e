/*
 * An SV request carrying the SetShiftEmptiedFlag code byte followed by one flag byte.
 */
package app.messages

import app.dispatch.PrinterCommand

class SetShiftEmptiedFlagMessage(private val code: Byte = ShiftCommand.SetShiftEmptiedFlag.code,
                                 private val flag: Byte): PrinterCommand("SV")
