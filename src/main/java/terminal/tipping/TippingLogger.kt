/*
 * Provides one lazily created, tagged logger through a Logger2 companion extension.
 */
package terminal.tipping

import app.logging.Logger2

private val logger by lazy { Logger2.create("TerminalTippingSettingsViewModel") }

internal fun Logger2.Companion.getLogger(): Logger2 = logger
