/*
 * Defines the payment failures reported to callers, each a PaymentFailure with a title and a
 * message string. Most cases are built from two translation ids that are resolved in the device
 * scope at construction, so the stored strings are already translated text. The backend and
 * amount-limit cases can instead take finished strings directly. Cases differ mainly in which id
 * pair they use and in a fixed toString label. The amount-limit cases also expose an amount and a
 * currency through PaymentFailure.AmountLimit.
 */
package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.ErrorCode
import card.reader.Translations
import java.util.Currency

/**
 * Holds the resolved title and message; the primary constructor stores the given strings as they
 * are, with no lookup.
 */
sealed class PaymentError(
    private val titleKey: String,
    private val messageKey: String
) : PaymentFailure() {
    /**
     * Returns the same string as getMessageKey(), which is translated text rather than a key after
     * the id-based constructor.
     */
    override fun message(): String = messageKey

    override fun title(): String = titleKey

    // Both texts are looked up in the device translations
    constructor(titleId: Int, messageId: Int, translations: Translations) : this(
        translations.translateById(Translations.TranslationScope.Device, titleId),
        translations.translateById(Translations.TranslationScope.Device, messageId)
    )

    /**
     * Uses the generic title and message pair that many cases below share; its toString label is
     * the only text unique to it.
     */
    class InvalidArgumentsError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "InvalidArguments"
    }

    class ReaderDisconnectedError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "ReaderDisconnected"
    }

    class CantFetchDescriptorsError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "CantFetchDescriptors"
    }

    class NoInitTransactionCommandError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "NoInitTransactionCommand"
    }

    class NoCaptureGratuityCommandError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "NoCaptureGratuityCommand"
    }

    /**
     * Shares the timeout title and message with InstallmentsTimeoutError.
     */
    class GratuityTimeoutError(translations: Translations) :
        PaymentError(
            ErrorCode.TIMEOUT_TITLE,
            ErrorCode.TIMEOUT_MESSAGE,
            translations
        ) {
        override fun toString(): String = "GratuityTimeout"
    }

    class GratuityError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "GratuityError"
    }

    /**
     * Uses the same id pair as CanceledByReaderError; only the type and the label differ.
     */
    class GratuityCanceledByReaderError(translations: Translations) :
        PaymentError(
            ErrorCode.CANCELED_BY_READER_TITLE,
            ErrorCode.CANCELED_BY_READER_MESSAGE,
            translations
        ) {
        override fun toString(): String = "GratuityCanceledByReader"
    }

    class InitializationFailedError(translations: Translations) :
        PaymentError(
            ErrorCode.INITIALIZATION_FAILED_TITLE,
            ErrorCode.INITIALIZATION_FAILED_MESSAGE,
            translations
        ) {
        override fun toString(): String = "InitializationFailed"
    }

    /**
     * EmptyResponse, EmptyPayload and CanceledByUser all use the payment-failed title and message
     * pair.
     */
    class EmptyResponseError(translations: Translations) :
        PaymentError(
            ErrorCode.PAYMENT_FAILED_TITLE,
            ErrorCode.PAYMENT_FAILED_MESSAGE,
            translations
        ) {
        override fun toString(): String = "EmptyResponse"
    }

    /**
     * Built in one of two ways: from translation ids with an optional code, or from finished
     * strings with a required code and a detail.
     */
    class BackendError : PaymentError {
        /**
         * Nullable only because the first constructor accepts a null code; the second always sets
         * one.
         */
        val code: String?
        var detail: String? = null

        /**
         * The title comes from the backend title id and the message from the payment-failed
         * message id. The detail starts as null and, being a var, can be set later.
         */
        constructor(translations: Translations, code: String?) :
            super(
                ErrorCode.BACKEND_ERROR_TITLE,
                ErrorCode.PAYMENT_FAILED_MESSAGE,
                translations
            ) {
            this.code = code
        }

        /**
         * Skips translation: titleKey and messageKey are used as the displayed strings.
         */
        constructor(titleKey: String, messageKey: String, code: String, detail: String?) :
            super(titleKey, messageKey) {
            this.code = code
            this.detail = detail
        }

        override fun toString(): String = "BackendError"
    }

    /**
     * Built only from finished strings; code and detail are public vals carried alongside the
     * text.
     */
    class CanceledByBackendError(
        titleKey: String,
        messageKey: String,
        val code: String,
        val detail: String?
    ) :
        PaymentError(titleKey, messageKey) {
        override fun toString(): String = "CanceledByBackend"
    }

    class EmptyContextError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "EmptyContext"
    }

    class EmptyPayloadError(translations: Translations) :
        PaymentError(
            ErrorCode.PAYMENT_FAILED_TITLE,
            ErrorCode.PAYMENT_FAILED_MESSAGE,
            translations
        ) {
        override fun toString(): String = "EmptyPayload"
    }

    class UnsupportedConversationError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "UnsupportedConversation"
    }

    /**
     * Pairs the payment-failed title with a network-specific message id.
     */
    class NetworkError(translations: Translations) :
        PaymentError(
            ErrorCode.PAYMENT_FAILED_TITLE,
            ErrorCode.NETWORK_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "NetworkError"
    }

    class CanceledByUserError(translations: Translations) :
        PaymentError(
            ErrorCode.PAYMENT_FAILED_TITLE,
            ErrorCode.PAYMENT_FAILED_MESSAGE,
            translations
        ) {
        override fun toString(): String = "CanceledByUser"
    }

    class CanceledByReaderError(translations: Translations) :
        PaymentError(
            ErrorCode.CANCELED_BY_READER_TITLE,
            ErrorCode.CANCELED_BY_READER_MESSAGE,
            translations
        ) {
        override fun toString(): String = "CanceledByReader"
    }

    /**
     * Pairs the payment-failed title with the generic message, unlike SignatureCanceledError,
     * which uses the payment-failed pair for both.
     */
    class SignatureTimeoutError(translations: Translations) :
        PaymentError(
            ErrorCode.PAYMENT_FAILED_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "SignatureTimeout"
    }

    class SignatureCanceledError(translations: Translations) :
        PaymentError(
            ErrorCode.PAYMENT_FAILED_TITLE,
            ErrorCode.PAYMENT_FAILED_MESSAGE,
            translations
        ) {
        override fun toString(): String = "SignatureCanceled"
    }

    /**
     * Takes finished strings and reports the limit's amount and currency through AmountLimit; here
     * both stay private and are read only through amount() and currency().
     */
    class AboveMaximumError(
        titleKey: String,
        messageKey: String,
        private val amount: Long,
        private val currency: Currency
    ) :
        PaymentError(titleKey, messageKey), PaymentFailure.AmountLimit {
        override fun currency(): Currency = currency

        override fun amount(): Long = amount

        override fun toString(): String = "AboveMaximum"
    }

    /**
     * Same shape as AboveMaximumError, except that amount and currency are also public properties.
     */
    class BelowMinimumError(
        titleKey: String,
        messageKey: String,
        val amount: Long,
        val currency: Currency
    ) :
        PaymentError(titleKey, messageKey), PaymentFailure.AmountLimit {
        override fun currency(): Currency = currency

        override fun amount(): Long = amount

        override fun toString(): String = "BelowMinimum"
    }

    /**
     * Uses a dedicated bank-verification title and message pair.
     */
    class RequireBankVerificationError(translations: Translations) :
        PaymentError(
            ErrorCode.BANK_VERIFICATION_TITLE,
            ErrorCode.BANK_VERIFICATION_MESSAGE,
            translations
        ) {
        override fun toString(): String = "RequireBankVerification"
    }

    class EmptyConfigurationError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "EmptyConfiguration"
    }

    class EmptyMinimumAmountError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "EmptyMinimumAmount"
    }

    class PaymentMethodNotSupportedError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "PaymentMethodNotSupported"
    }

    class CurrencyNotSupportedError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "CurrencyNotSupported"
    }

    class AuthRequiredError(translations: Translations) :
        PaymentError(
            ErrorCode.GENERIC_ERROR_TITLE,
            ErrorCode.GENERIC_ERROR_MESSAGE,
            translations
        ) {
        override fun toString(): String = "AuthRequired"
    }

    class OutdatedSoftwareError(translations: Translations) :
        PaymentError(
            ErrorCode.OUTDATED_SOFTWARE_TITLE,
            ErrorCode.OUTDATED_SOFTWARE_MESSAGE,
            translations
        ) {
        override fun toString(): String = "OutdatedSoftware"
    }

    /**
     * Emitted by the installment flow when no option is chosen within its five-minute window.
     */
    class InstallmentsTimeoutError(translations: Translations) :
        PaymentError(
            ErrorCode.TIMEOUT_TITLE,
            ErrorCode.TIMEOUT_MESSAGE,
            translations
        ) {
        override fun toString(): String = "InstallmentsTimeout"
    }

    /**
     * Accessors for the stored strings; despite their names, they hold translated text whenever
     * the id-based constructor was used.
     */
    fun getMessageKey(): String = messageKey

    fun getTitleKey(): String = titleKey
}
