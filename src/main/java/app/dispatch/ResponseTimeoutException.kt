/*
 * Printer error for a response transmission that did not start in time, naming the command.
 */
package app.dispatch

class ResponseTimeoutException(cmd: String)
    : PrinterException("Timeout waiting for response transmission to start ${cmd}")
