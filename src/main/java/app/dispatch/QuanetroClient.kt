package app.dispatch

import app.datatypes.SimpleCommand
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

/**
 * A client of the Gardaria meter: connects the link, sends request batches and hands out the
 * meter's unsolicited messages.
 */
interface QuanetroClient {
    fun connectionState(): StateFlow<Boolean>

    suspend fun connect()

    suspend fun disconnect()

    fun events(): ReceiveChannel<QuanetroEvent<SimpleCommand>>

    suspend fun sendMultiple(commands: List<PrinterCommand>): List<SimpleCommand>
}
