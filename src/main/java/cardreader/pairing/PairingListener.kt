/*
 * Callback for pairing state transitions; create returns a PairingTracker built from the session
 * UUID as a string, the event logger and a function that tags each reader model with fixed flags.
 */
package cardreader.pairing

import analytics.dispatch.EventTracker2
import card.reader.Flags
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

interface PairingListener {
    fun onStateChange(from: PairingController.PairingState, to: PairingController.PairingState)

    companion object {
        fun create(uuid: UUID, eventLogger: EventTracker2): PairingListener {
            val flags = Flags(true, true, true, false, false)
            return PairingTracker(
                uuid.toString(), { model: ReaderModel -> model.getTag(flags) }, eventLogger
            )
        }
    }
}
