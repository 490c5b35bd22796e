/*
 * Exposes a logger tagged "InfoFragment", created lazily once on first access.
 */
package app.reader.ui

import app.logging.Logger2

private val Logger2.Companion.infoFragmentLogger: Logger2 by lazy { Logger2.create("InfoFragment") }

val Logger2.Companion.infoFragment: Logger2
    get() = infoFragmentLogger
