/*
 * Sends text documents through an event-bus client one at a time, wrapping client failures in a
 * printer exception.
 */
package app.printer

import events.EBDLException
import events.EventBusClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import text.layout.TextDocument

class PrinterService(
    private val quanetroAPI: EventBusClient,
) : PrinterBase() {

    private val mutex = Mutex()

    suspend fun print(printout: TextDocument) {
        // Concurrent callers suspend here until the running send finishes or throws.
        mutex.withLock {
            try {
                quanetroAPI.sendCommand(printout)
            } catch (e: EBDLException) {
                throw PrinterException.ApiException(e)
            }
        }
    }

    sealed class PrinterException(message: String) : Exception(message) {
        class ApiException(e: EBDLException) : PrinterException("APIException: $e")
    }

}
