package app.cardreader.configurator

import card.reader.CardReaderInfo

/** Checks a finished configuration conversation before a reader takes it. */
abstract class ConfigurationValidator {
    internal abstract fun isValid(payload: ConfigurationPayload): Boolean

    companion object {
        /** A reader needs the CONFIGURATION block, with its commands and context, to configure itself and to replay it later. */
        fun create(reader: CardReaderInfo): ConfigurationValidator = object : ConfigurationValidator() {
            override fun isValid(payload: ConfigurationPayload): Boolean =
                payload.namedCommands["CONFIGURATION"].let { it != null && it.parts.isNotEmpty() && it.context != null }
        }
    }
}
