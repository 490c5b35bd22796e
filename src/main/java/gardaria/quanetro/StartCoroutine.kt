package gardaria.quanetro

import app.datatypes.SimpleCommand
import app.dispatch.QuanetroEvent

class StartCoroutine(
    val event: QuanetroEvent<SimpleCommand>,
    val previousEvent: QuanetroEvent<SimpleCommand>?,
    private val api: GardariaQuanetroAPI
) {
    /**
     * Only an unmanaged SM is ever changed; every other event goes to publishEvent as received.
     */
    suspend operator fun invoke() {
        val prevCmdType = previousEvent?.messageData?.command

        if (event.messageData.command == "SM" && !event.managed) {
            // an unmanaged SM that follows a managed ST is sent as managed
            if (previousEvent == null ||
                prevCmdType != "ST" ||
                !previousEvent.managed
            ) {
                api.publishEvent(
                    event
                )
                return
            }

            // The copy keeps every field of the event except managed, which becomes true.
            api.publishEvent(
                event.copy(managed = true)
            )
            return
        }

        api.publishEvent(event)
    }
}
