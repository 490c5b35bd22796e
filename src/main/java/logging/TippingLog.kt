package logging

import app.logging.Logger2

private val tippingLogger by lazy { Logger2.create("Tipping") }

/** The tipping screens' logger, created on first use. */
val Logger2.Companion.tipping: Logger2
    get() = tippingLogger
