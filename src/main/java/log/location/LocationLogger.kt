/*
 * Exposes a lazily created logger named "Location" as a Logger2 companion extension.
 */
package log.location

import app.logging.Logger2

private val LOGGER by lazy { Logger2.create("Location") }

val Logger2.Companion.LocationLogger: Logger2
    get() = LOGGER
