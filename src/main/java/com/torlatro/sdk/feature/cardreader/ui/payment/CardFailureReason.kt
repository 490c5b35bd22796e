/*
 * Defines the reasons a card payment can fail, as a sealed set of variants that can be passed in
 * an Android Parcel. Five variants carry no data: they write nothing, and their CREATOR builds a
 * fresh instance without reading. Only TechnicalError carries fields. It writes its description
 * and then its optional code, and reads them back in that same order. When a reason is nested
 * inside another parcel with writeParcelable, the class name written ahead of its fields is what
 * tells the variants apart.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

sealed class CardFailureReason : FailureReason {

    class IllegalArguments : CardFailureReason() {
        /**
         * Writes nothing, because the class name that writeParcelable records is enough to rebuild
         * this variant; createFromParcel correspondingly reads nothing.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<IllegalArguments> {
            override fun createFromParcel(parcel: Parcel?): IllegalArguments = IllegalArguments()

            /**
             * Returns an array of the requested size filled with nulls, as Parcelable.Creator
             * requires.
             */
            override fun newArray(size: Int): Array<IllegalArguments?> = arrayOfNulls(size)
        }
    }

    class NotAuthorized : CardFailureReason() {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
        }

        override fun describeContents() = 0

        /**
         * These are plain classes with no equals override, so two NotAuthorized instances are
         * different objects; check the kind with is, not ==.
         */
        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel?): NotAuthorized = NotAuthorized()

            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
        }
    }

    class AboveMaximum : CardFailureReason() {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<AboveMaximum> {
            override fun createFromParcel(parcel: Parcel?): AboveMaximum = AboveMaximum()

            override fun newArray(size: Int): Array<AboveMaximum?> = arrayOfNulls(size)
        }
    }

    class BelowMinimum : CardFailureReason() {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<BelowMinimum> {
            override fun createFromParcel(parcel: Parcel?): BelowMinimum = BelowMinimum()

            override fun newArray(size: Int): Array<BelowMinimum?> = arrayOfNulls(size)
        }
    }

    class NetworkError : CardFailureReason() {
        override fun writeToParcel(dest: Parcel?, flags: Int) {
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel?): NetworkError = NetworkError()

            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
        }
    }

    /**
     * code is optional and defaults to null, so toString then prints it as null, e.g.
     * TechnicalError[null, description=timeout].
     */
    class TechnicalError(private val description: String, private val code: String? = null) :
        CardFailureReason() {
        override fun toString(): String {
            return "TechnicalError[$code, description=$description]"
        }

        /**
         * The write order, description then code, must match the read order in createFromParcel. A
         * null dest skips both writes.
         */
        override fun writeToParcel(dest: Parcel?, flags: Int) {
            dest?.writeString(description)
            dest?.writeString(code)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            // Returns null when the parcel is missing or carries no description
            override fun createFromParcel(parcel: Parcel?): TechnicalError? {
                if (parcel != null) {
                    val description = parcel.readString()
                    if (description != null) {
                        // code is read second; a null code written earlier comes back as null.
                        return TechnicalError(description, parcel.readString())
                    }
                }
                return null
            }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
        }
    }
}
