/*
 * Exposes one lazily created DatecsV1Bonder logger on Logger2's companion.
 */
package payment.state

import app.logging.Logger2

private val lazyLogger = lazy { Logger2.create("DatecsV1Bonder") }

val Logger2.Companion.datecsV1Logger: Logger2
    get() = lazyLogger.value
