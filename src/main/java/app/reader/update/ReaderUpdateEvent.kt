package app.reader.update

import app.cardreader.configurator.ConfigError
import card.reader.ReaderEvent
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult

/**
 * Events ReaderRegistry sends back to a reader while it checks and starts a software update (the
 * descriptors batch, its result or a failure); each update command goes as [UpdateEvent.UpdateCommand].
 */
sealed class ReaderUpdateEvent : ReaderEvent {
    class ConfigFailure(val error: ConfigError, val message: String) : ReaderUpdateEvent()

    class StartSoftwareUpdate(val context: String, val parts: List<TlvMessage>) : ReaderUpdateEvent()

    class StatusChanged(val status: DescriptorUpdateResult) : ReaderUpdateEvent()
}
