/*
 * An SV shift-report request carrying the GetShiftReport code and a version byte. It expects SQ,
 * is silent, allows 2,000 ms and is marked final.
 */
package app.messages

import app.dispatch.PrinterCommand

class ShiftQueryMessage(
    private val code: Byte = ShiftCommand.GetShiftReport.code,
    private var version: Byte): PrinterCommand(requestCommand = "SV",
                                               responseCommand = "SQ",
                                               isSilent = true,
                                               timeoutMillis = 2_000L,
                                               isFinal = true)
