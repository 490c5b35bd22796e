package reader.viewmodel

import app.logging.Logger2

/**
 * Logger tagged "ReadersSettingsViewModel", created once on first access with logging enabled.
 */
val Logger2.Companion.readersSettingsViewModel: Logger2 by lazy(ReadersSettingsViewModelFactory)

/**
 * Serves as the lazy initializer, so invoke runs only once, on the first read of the property.
 */
object ReadersSettingsViewModelFactory : () -> Logger2 {
    override fun invoke(): Logger2 = Logger2.create("ReadersSettingsViewModel").apply {
        setEnabled(true)
    }
}
