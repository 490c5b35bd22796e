package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import card.reader.Translations
import java.util.Currency

/**
 * A failed payment step as the user is told it: [a] the message, [b] the title. The reader state
 * machines carry it as the cause of a canceled or failed transaction; PaymentError is one.
 */
abstract class m0_2 {
    abstract fun a(): String

    abstract fun b(): String

    /** A failure the status screen shows at once, without the loading step. */
    abstract class a_2 : m0_2()

    /** An amount-limit failure: "%@" in the message stands for the amount [d] in currency [c]. */
    interface d_2 {
        fun a(): String

        fun b(): String

        fun c(): Currency

        fun d(): Long
    }

    /** The customer declined the payment. */
    class g_2(translations: Translations) : m0_2() {
        private val title = translations.translateById(Translations.TranslationScope.Device, ErrorCode.PAYMENT_FAILED_TITLE)
        private val message = translations.translateById(Translations.TranslationScope.Device, ErrorCode.PAYMENT_FAILED_MESSAGE)

        override fun a(): String = message

        override fun b(): String = title
    }

    /** The payment timed out. */
    class z_2(translations: Translations) : m0_2() {
        private val title = translations.translateById(Translations.TranslationScope.Device, ErrorCode.TIMEOUT_TITLE)
        private val message = translations.translateById(Translations.TranslationScope.Device, ErrorCode.TIMEOUT_MESSAGE)

        override fun a(): String = message

        override fun b(): String = title
    }
}
