package app.cardpayment.statemachine

import app.logging.Logger2

/**
 * Logger tagged "DatecsReaderTouchV1", created once on first access.
 */
val Logger2.Companion.datecsReaderTouchV1: Logger2 by lazy(DatecsReaderTouchV1Factory)

/**
 * Lazy initializer. It never calls setEnabled, so the logger keeps the state create gives it.
 */
object DatecsReaderTouchV1Factory : () -> Logger2 {
    override fun invoke(): Logger2 = Logger2.create(
        "DatecsReaderTouchV1"
    )
}
