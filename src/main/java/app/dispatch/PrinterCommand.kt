package app.dispatch

import app.datatypes.CommandBase

/**
 * By default: 700 ms timeout, no delay, empty response command, and all flags off.
 */
open class PrinterCommand(
    val requestCommand: String,
    val responseCommand: String = "",
    val isSilent: Boolean = false,
    val timeoutMillis: Long = 700L,
    val delayMillis: Long = 0L,
    val isBroadcast: Boolean = false,
    val isOptional: Boolean = false,
    val isFinal: Boolean = false

) : CommandBase(requestCommand) {
    /** The request and the answer it waits for, for log lines. */
    fun summary(): String = if (responseCommand.isEmpty()) requestCommand else "$requestCommand -> $responseCommand"
}
