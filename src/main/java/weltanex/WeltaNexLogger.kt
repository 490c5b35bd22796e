/*
 * Exposes one lazily created, shared Logger2 through a Logger2.Companion extension.
 */
package weltanex

import app.logging.Logger2

private val loggerLazy = lazy {
    Logger2.create("WeltaNexViewModel")
}

fun Logger2.Companion.logger(): Logger2
{
    return loggerLazy.value
}
