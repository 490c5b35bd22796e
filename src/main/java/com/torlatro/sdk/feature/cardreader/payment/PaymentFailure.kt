package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import card.reader.Translations
import java.util.Currency

/**
 * A failed payment step as the user is told it: [message] the message, [title] the title. The reader state
 * machines carry it as the cause of a canceled or failed transaction; PaymentError is one.
 */
abstract class PaymentFailure {
    abstract fun message(): String

    abstract fun title(): String

    /** A failure the status screen shows at once, without the loading step. */
    abstract class Immediate : PaymentFailure()

    /** An amount-limit failure: "%@" in the message stands for the amount [amount] in currency [currency]. */
    interface AmountLimit {
        fun message(): String

        fun title(): String

        fun currency(): Currency

        fun amount(): Long
    }

    /** The customer declined the payment. */
    class Declined(translations: Translations) : PaymentFailure() {
        private val title = translations.translateById(Translations.TranslationScope.Device, ErrorCode.PAYMENT_FAILED_TITLE)
        private val message = translations.translateById(Translations.TranslationScope.Device, ErrorCode.PAYMENT_FAILED_MESSAGE)

        override fun message(): String = message

        override fun title(): String = title
    }

    /** The payment timed out. */
    class Timeout(translations: Translations) : PaymentFailure() {
        private val title = translations.translateById(Translations.TranslationScope.Device, ErrorCode.TIMEOUT_TITLE)
        private val message = translations.translateById(Translations.TranslationScope.Device, ErrorCode.TIMEOUT_MESSAGE)

        override fun message(): String = message

        override fun title(): String = title
    }
}
