/*
 * Exposes one lazily created logger for the tipping settings view model.
 */
package terminal.tipping

import app.logging.Logger2 as Logger

private val tippingSettingsLogger by lazy { Logger.create("TippingSettingsViewModel") }

val Logger.Companion.logger: Logger
    get() = tippingSettingsLogger
