/*
 * An SV request carrying the SetCarNumber code byte and a UInt16 car number.
 */
package app.messages

import app.datatypes.UInt16
import app.dispatch.PrinterCommand

class SetCarNumberMessage(private val code: Byte = ShiftCommand.SetCarNumber.code,
                          private val carNumber: UInt16): PrinterCommand("SV")
