/*
 * Models why retrieving a card payment failed, as a sealed set of four reasons that each carry
 * only a readable description. Every reason can be built from a description directly, from
 * Translations with its own fixed ErrorCode, or from Translations with a caller-given code,
 * translated in the Device scope. Each writes just its description to a parcel and its CREATOR
 * reads that text back into the same subclass, so the subclass is chosen by which CREATOR reads,
 * not by anything in the parcel.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import app.cardpayment.ErrorCode
import card.reader.Translations

/**
 * The private constructor limits subclasses to those nested in this class.
 */
sealed class RetrieveCardPaymentFailureReason private constructor() : Parcelable, FailureReason {

    abstract val description: String

    class NotFound(
        override val description: String,
    ) : RetrieveCardPaymentFailureReason() {

        /**
         * A null parcel is ignored silently.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(description)
        }

        override fun describeContents(): Int = 0

        /**
         * toString gives only the kind, never the description.
         */
        override fun toString(): String = "NotFound"

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<NotFound?> = NotFoundCreator()
        }

        private class NotFoundCreator : Parcelable.Creator<NotFound?> {

            /**
             * Returns null when the parcel is null or holds no string, rather than throwing.
             */
            override fun createFromParcel(parcel: Parcel?): NotFound? {
                return parcel?.readString()?.run(::NotFound)
            }

            override fun newArray(size: Int): Array<NotFound?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Uses the fixed NOT_FOUND code; the two-argument form below lets the caller pass any
         * code, so its description need not match this class.
         */
        constructor(translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                ErrorCode.NOT_FOUND
        ))

        constructor(code: Int, translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                code
        ))
    }

    /**
     * Same layout as NotFound; only the fixed code in the one-argument constructor and the
     * toString text differ.
     */
    class NotAuthorized(
        override val description: String,
    ) : RetrieveCardPaymentFailureReason() {

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(description)
        }

        override fun describeContents(): Int = 0

        override fun toString(): String = "NotAuthorized"

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<NotAuthorized?> = NotAuthorizedCreator()
        }

        private class NotAuthorizedCreator : Parcelable.Creator<NotAuthorized?> {

            override fun createFromParcel(parcel: Parcel?): NotAuthorized? {
                return parcel?.readString()?.run(::NotAuthorized)
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Translates ErrorCode.NOT_AUTHORIZED in the Device scope.
         */
        constructor(translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                ErrorCode.NOT_AUTHORIZED
        ))

        constructor(code: Int, translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                code
        ))
    }

    /**
     * Same layout as NotFound, with NETWORK_ERROR as its fixed code.
     */
    class NetworkError(
        override val description: String,
    ) : RetrieveCardPaymentFailureReason() {

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(description)
        }

        override fun describeContents(): Int = 0

        override fun toString(): String = "NetworkError"

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<NetworkError?> = NetworkErrorCreator()
        }

        private class NetworkErrorCreator : Parcelable.Creator<NetworkError?> {

            override fun createFromParcel(parcel: Parcel?): NetworkError? {
                // A null parcel or a null string both give null.
                return parcel?.readString()?.run(::NetworkError)
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }

        constructor(translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                ErrorCode.NETWORK_ERROR
        ))

        constructor(code: Int, translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                code
        ))
    }

    /**
     * Same layout as NotFound, with TECHNICAL_ERROR as its fixed code.
     */
    class TechnicalError(
        override val description: String,
    ) : RetrieveCardPaymentFailureReason() {

        /**
         * Writes the description only, matching the single readString in TechnicalErrorCreator.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(description)
        }

        override fun describeContents(): Int = 0

        override fun toString(): String = "TechnicalError"

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<TechnicalError?> = TechnicalErrorCreator()
        }

        private class TechnicalErrorCreator : Parcelable.Creator<TechnicalError?> {

            override fun createFromParcel(parcel: Parcel?): TechnicalError? {
                return parcel?.readString()?.run(::TechnicalError)
            }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }

        constructor(translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                ErrorCode.TECHNICAL_ERROR
        ))

        /**
         * Any code is accepted, so the description is whatever the Translations lookup returns for
         * it.
         */
        constructor(code: Int, translations: Translations) : this(translations.translateById(
                Translations.TranslationScope.Device,
                code
        ))
    }
}
