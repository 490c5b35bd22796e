/*
 * An SV request carrying only the GetShiftsEmptiedFlags code byte, and it expects an SZ response.
 */
package app.messages

import app.dispatch.PrinterCommand

class ShiftEmptiedMessage(private val code: Byte = ShiftCommand.GetShiftsEmptiedFlags.code): PrinterCommand("SV",
                                                                                "SZ")
