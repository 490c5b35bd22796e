package com.torlatro.sdk.feature.cardreader.payment

/**
 * A failed payment step as the user is told it: [a] the message, [b] the title. The reader state
 * machines carry it as the cause of a canceled or failed transaction.
 */
abstract class m0_2 {
    abstract fun a(): String

    abstract fun b(): String
}
