package app.reader.update

import app.cardreader.configurator.ConfigError
import card.reader.ReaderEvent
import card.reader.TlvMessage
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult

/** Events of a reader's update-descriptor fetch: a batch of commands, its result, or a failure. */
sealed class DescriptorsUpdateEvent : ReaderEvent {
    class Batch(val commands: List<TlvMessage>, val conversationContext: String) : DescriptorsUpdateEvent()
    class Done(val result: DescriptorUpdateResult) : DescriptorsUpdateEvent()
    class Failed(val error: ConfigError, val tag: String) : DescriptorsUpdateEvent()
}
