package app.dispatch

import app.datatypes.Message2
import kotlinx.coroutines.flow.StateFlow

/**
 * The message link to the Gardaria meter: sends one request, reads the next whole message.
 */
interface MeterTransport {
    val connectionState: StateFlow<Boolean>

    suspend fun connect()

    suspend fun disconnect()

    suspend fun reconnect()

    fun elapsedSinceLastActivity(): Long

    @Throws(PrinterException::class)
    suspend fun readMessages(): Message2

    suspend fun send(command: PrinterCommand)

    /** How long the link waits for an answer, in milliseconds. */
    val timeout: Long get() = 700L

    /** After a failed write: waits until the link is back. */
    suspend fun awaitEvent() = reconnect()
}
