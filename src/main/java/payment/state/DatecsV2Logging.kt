/*
 * Exposes one lazily created DatecsV2Bonder logger on Logger2's companion.
 */
package payment.state

import app.logging.Logger2

private val lazyLogger = lazy { Logger2.create("DatecsV2Bonder") }

val Logger2.Companion.datecsV2Logger: Logger2
    get() = lazyLogger.value
