package app.datatypes

import app.dispatch.PrinterException

/**
 * A SimpleCommand that also carries a PrinterException for that command.
 */
class FailedCommand(command: String, val error: PrinterException) : SimpleCommand(command)
