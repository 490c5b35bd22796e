/*
 * An SV request carrying the GetListOfShiftNumbers code byte, and it expects an SO response.
 */
package app.messages

import app.dispatch.PrinterCommand

class ShiftVersionMessage(private val code: Byte = ShiftCommand.GetListOfShiftNumbers.code):
    PrinterCommand(requestCommand = "SV",
                   responseCommand = "SO")
