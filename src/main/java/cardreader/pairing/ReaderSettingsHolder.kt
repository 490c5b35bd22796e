/*
 * Provides one lazily created, shared "ReaderSettings" Logger2 instance.
 */
package cardreader.pairing

import app.logging.Logger2

private val loggerLazy by lazy { Logger2.create("ReaderSettings") }

fun Logger2.Companion.readerSettings(): Logger2 = loggerLazy
