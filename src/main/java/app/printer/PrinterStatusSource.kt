/*
 * Exposes the event-bus client's connection state as printer readiness.
 */
package app.printer

import events.EventBusClient
import kotlinx.coroutines.flow.Flow

class PrinterStatusSource(
    private val quanetroAPI: EventBusClient,
) : PrinterBase() {
    val readyFlow: Flow<Boolean> = quanetroAPI.connectionState
}
