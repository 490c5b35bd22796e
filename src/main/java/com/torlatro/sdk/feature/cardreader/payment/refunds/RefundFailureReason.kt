/*
 * Represents why a refund failed as a closed set of subtypes, each carrying one user-facing
 * message string. A subtype is built in one of three ways: from a ready message, from a
 * translation id resolved through Translations in the Device scope, or from its own default
 * ErrorCode constant fed into that id path. Each subtype writes only that one string to a parcel,
 * and its companion CREATOR reads it back into the same subtype. The concrete class, not the text,
 * tells the reasons apart, and toString gives only the subtype name.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import app.cardpayment.ErrorCode
import card.reader.Translations
import card.reader.Translations.TranslationScope
import com.torlatro.sdk.ui.FailureReason

/**
 * Sealed, so a when expression over a RefundFailureReason can cover all eleven subtypes without an
 * else branch. Adding a subtype makes such expressions fail to compile until they handle it.
 */
sealed class RefundFailureReason : FailureReason {

    /**
     * Refusal carrying whatever text was passed in or resolved from a translation id.
     */
    class NotRefundable(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        /**
         * The parcel layout is a single string and nothing else, matching the one readString in
         * CREATOR. Any field added here must be written and read in the same order on both sides.
         * A null parcel is skipped and nothing is written.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        /**
         * Resolves the id to text once, at construction. Because message is a fixed val, it keeps
         * that text even if the translations change later.
         */
        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        /**
         * Defaults to ErrorCode.REFUND_FAILED, the same code Failed uses. Both subtypes therefore
         * get the same default text and differ only by their class.
         */
        constructor(
            translations: Translations
        ) : this(ErrorCode.REFUND_FAILED, translations)

        /**
         * Returns the subtype name only, so logs and string templates never show the message; read
         * message for the text.
         */
        override fun toString(): String = "NotRefundable"

        companion object CREATOR : Parcelable.Creator<NotRefundable> {
            override fun createFromParcel(parcel: Parcel?): NotRefundable? {
                // Gives null rather than throwing when the parcel or its string is null.
                // writeToParcel always writes a non-null message, so a parcel written by this
                // class reads back a value.
                return parcel?.readString()?.let { NotRefundable(it) }
            }

            /**
             * Returns an array of the requested size filled with nulls, for the parcel machinery
             * to fill.
             */
            override fun newArray(size: Int): Array<NotRefundable?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same shape and single-string parcel layout as NotRefundable, with its own default code.
     */
    class PartialRefundNotSupported(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        /**
         * Uses ErrorCode.PARTIAL_REFUND_NOT_SUPPORTED when no id or message is given.
         */
        constructor(
            translations: Translations
        ) : this(ErrorCode.PARTIAL_REFUND_NOT_SUPPORTED, translations)

        override fun toString(): String = "PartialRefundNotSupported"

        companion object CREATOR : Parcelable.Creator<PartialRefundNotSupported> {
            override fun createFromParcel(parcel: Parcel?): PartialRefundNotSupported? {
                return parcel?.readString()?.let { PartialRefundNotSupported(it) }
            }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same shape and parcel layout as the other subtypes; only its default code and toString name
     * differ.
     */
    class AlreadyRefunded(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(
            id: Int,
            translations: Translations
        ) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        /**
         * Uses ErrorCode.ALREADY_REFUNDED as the default id for the Device-scope lookup.
         */
        constructor(
            translations: Translations
        ) : this(ErrorCode.ALREADY_REFUNDED, translations)

        override fun toString(): String = "AlreadyRefunded"

        companion object CREATOR : Parcelable.Creator<AlreadyRefunded> {
            override fun createFromParcel(parcel: Parcel?): AlreadyRefunded? {
                return parcel?.readString()?.let { AlreadyRefunded(it) }
            }

            override fun newArray(size: Int): Array<AlreadyRefunded?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.AMOUNT_TOO_HIGH.
     */
    class AmountTooHigh(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(
            id: Int,
            translations: Translations
        ) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.AMOUNT_TOO_HIGH, translations)

        override fun toString(): String = "AmountTooHigh"

        companion object CREATOR : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(parcel: Parcel?): AmountTooHigh? {
                // Reads exactly the one string AmountTooHigh wrote; null parcel or null string
                // gives null.
                return parcel?.readString()?.let { AmountTooHigh(it) }
            }

            override fun newArray(size: Int): Array<AmountTooHigh?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.INSUFFICIENT_FUNDS.
     */
    class InsufficientFunds(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.INSUFFICIENT_FUNDS, translations)

        override fun toString(): String = "InsufficientFunds"

        companion object CREATOR : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(parcel: Parcel?): InsufficientFunds? {
                return parcel?.readString()?.let { InsufficientFunds(it) }
            }

            override fun newArray(size: Int): Array<InsufficientFunds?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.REFUND_EXPIRED.
     */
    class RefundExpired(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.REFUND_EXPIRED, translations)

        override fun toString(): String = "RefundExpired"

        companion object CREATOR : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(parcel: Parcel?): RefundExpired? {
                return parcel?.readString()?.let { RefundExpired(it) }
            }

            override fun newArray(size: Int): Array<RefundExpired?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.TECHNICAL_ERROR.
     */
    class TechnicalError(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        /**
         * Passes id positionally rather than by name; the lookup is the same Device-scope
         * translation as the other subtypes.
         */
        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.TECHNICAL_ERROR, translations)

        override fun toString(): String = "TechnicalError"

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel?): TechnicalError? {
                return parcel?.readString()?.let { TechnicalError(it) }
            }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.NOT_AUTHORIZED.
     */
    class NotAuthorized(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.NOT_AUTHORIZED, translations)

        override fun toString(): String = "NotAuthorized"

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            /**
             * The parameter is named source here rather than parcel. The behaviour is unchanged:
             * one string is read, and the result is null on a null parcel or string.
             */
            override fun createFromParcel(source: Parcel?): NotAuthorized? {
                return source?.readString()?.let { NotAuthorized(it) }
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.NOT_FOUND.
     */
    class NotFound(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.NOT_FOUND, translations)

        override fun toString(): String = "NotFound"

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(source: Parcel?): NotFound? {
                return source?.readString()?.let { NotFound(it) }
            }

            override fun newArray(size: Int): Array<NotFound?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * General refund failure with the same parcel layout as the rest.
     */
    class Failed(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id = id)
        )

        /**
         * Defaults to REFUND_FAILED, as NotRefundable's translations-only constructor does, so
         * choose between the two by situation, since their default text is identical.
         */
        constructor(translations: Translations) : this(ErrorCode.REFUND_FAILED, translations)

        override fun toString(): String = "Failed"

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(source: Parcel?): Failed? {
                return source?.readString()?.let { Failed(it) }
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Same single-message pattern; its default text comes from ErrorCode.NETWORK_ERROR.
     */
    class NetworkError(val message: String) : RefundFailureReason() {
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(message)
        }

        constructor(id: Int, translations: Translations) : this(
            translations.translateById(TranslationScope.Device, id)
        )

        constructor(
            translations: Translations
        ) : this(ErrorCode.NETWORK_ERROR, translations)

        override fun toString(): String = "NetworkError"

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel?): NetworkError? {
                // Rebuilds a NetworkError from the one string written, or returns null when the
                // parcel or string is null.
                return parcel?.readString()?.let { NetworkError(it) }
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }
    }
}
