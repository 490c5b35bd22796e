@file:JvmName("CardReaderLog")

package log

import app.logging.Logger2

/** Logger of the card-reader feature's refunds and payments, created on first use. */
val Logger2.Companion.cardReader: Logger2 by lazy { Logger2.create("CardReader") }
