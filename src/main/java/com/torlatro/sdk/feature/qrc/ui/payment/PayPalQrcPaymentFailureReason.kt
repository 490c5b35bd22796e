/*
 * Defines the closed set of PayPal QR Code payment failure reasons as Parcelable FailureReason
 * values, so that any of them can be written into and rebuilt from an Android Parcel. Seven
 * singleton objects carry no data, and AboveMaximum and BelowMinimum each carry a Long amount.
 * Each subclass has its own static CREATOR. Parcel.readParcelable finds that CREATOR through the
 * class name written with the value, and the CREATOR reads back exactly what writeToParcel wrote.
 * toString joins the base name and the subclass name with '#'.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Reasons for PayPal QR Code payment failure
 */
sealed class PayPalQrcPaymentFailureReason : Parcelable, FailureReason {

    /**
     * Each subclass builds on this through super.toString(), so Timeout prints as
     * "PayPalQrcPaymentFailureReason#Timeout".
     */
    override fun toString(): String = "PayPalQrcPaymentFailureReason"

    object Timeout : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#Timeout"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The object has no state, but one int with value 1 is written anyway, and
            // createFromParcel reads and discards exactly one int. The write and the read must
            // stay paired, or any fields written after this value in the same Parcel would be read
            // from the wrong position.
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Timeout> =
            object : Parcelable.Creator<Timeout> {
                // Returns the existing singleton instead of building a new instance, so equality
                // and `is` checks against Timeout still hold after a round trip through a Parcel.
                override fun createFromParcel(parcel: Parcel): Timeout {
                    parcel.readInt() //to move buffer pointer
                    return Timeout
                }

                // arrayOfNulls returns an array of the requested size with every slot null, which
                // is what Parcelable.Creator.newArray is expected to return.
                override fun newArray(size: Int): Array<out Timeout?> = arrayOfNulls(size)
            }
    }

    /**
     * Parcelled the same way as Timeout: one int is written, and on read it is discarded and the
     * singleton is returned.
     */
    object TechnicalError : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#TechnicalError"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<TechnicalError> =
            object : Parcelable.Creator<TechnicalError> {
                override fun createFromParcel(parcel: Parcel): TechnicalError {
                    parcel.readInt() //to move buffer pointer
                    return TechnicalError
                }

                override fun newArray(size: Int): Array<out TechnicalError?> =
                    arrayOfNulls(size)
            }
    }

    object NetworkError : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#NetworkError"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<NetworkError> =
            object : Parcelable.Creator<NetworkError> {
                override fun createFromParcel(parcel: Parcel): NetworkError {
                    parcel.readInt() //to move buffer pointer
                    return NetworkError
                }

                override fun newArray(size: Int): Array<out NetworkError?> =
                    arrayOfNulls(size)
            }
    }

    object ActivationNotCompleted : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#ActivationNotCompleted"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ActivationNotCompleted> =
            object : Parcelable.Creator<ActivationNotCompleted> {
                override fun createFromParcel(parcel: Parcel): ActivationNotCompleted {
                    parcel.readInt() //to move buffer pointer
                    return ActivationNotCompleted
                }

                override fun newArray(size: Int): Array<out ActivationNotCompleted?> =
                    arrayOfNulls(size)
            }
    }

    /**
     * Device location could not be fetched
     */
    object LocationFetchFailed : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#LocationFetchFailed"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<LocationFetchFailed> =
            object : Parcelable.Creator<LocationFetchFailed> {
                override fun createFromParcel(parcel: Parcel): LocationFetchFailed {
                    parcel.readInt() //to move buffer pointer
                    return LocationFetchFailed
                }

                override fun newArray(size: Int): Array<out LocationFetchFailed?> =
                    arrayOfNulls(size)
            }
    }

    object SellerDataError : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#SellerDataError"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<SellerDataError> =
            object : Parcelable.Creator<SellerDataError> {
                override fun createFromParcel(parcel: Parcel): SellerDataError {
                    parcel.readInt() //to move buffer pointer
                    return SellerDataError
                }

                override fun newArray(size: Int): Array<out SellerDataError?> =
                    arrayOfNulls(size)
            }
    }

    /**
     * PayPal QR Code feature has not been enabled
     */
    object FeatureNotEnabled : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#FeatureNotEnabled"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<FeatureNotEnabled> =
            object : Parcelable.Creator<FeatureNotEnabled> {
                override fun createFromParcel(parcel: Parcel): FeatureNotEnabled {
                    parcel.readInt() //to move buffer pointer
                    return FeatureNotEnabled
                }

                override fun newArray(size: Int): Array<out FeatureNotEnabled?> =
                    arrayOfNulls(size)
            }
    }

    /**
     * Payment failed due to amount limits, i.e. above maximum.
     */
    class AboveMaximum(private val amount: Long) : PayPalQrcPaymentFailureReason() {
        /**
         * The amount is left out of the text, so AboveMaximum(1500) and AboveMaximum(20) print the
         * same string.
         */
        override fun toString(): String = "${super.toString()}#AboveMaximum"

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The amount is the only state and is written as one Long. For example, 1500 written
            // here comes back through readLong in CREATOR as AboveMaximum(1500).
            dest.writeLong(amount)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<AboveMaximum> =
                object : Parcelable.Creator<AboveMaximum> {
                    override fun createFromParcel(parcel: Parcel): AboveMaximum =
                        AboveMaximum(parcel.readLong())

                    override fun newArray(size: Int): Array<out AboveMaximum?> =
                        arrayOfNulls(size)
                }
        }
    }

    /**
     * Payment failed due to amount limits, i.e. below minimum.
     */
    class BelowMinimum(private val amount: Long) : PayPalQrcPaymentFailureReason() {
        override fun toString(): String = "${super.toString()}#BelowMinimum"

        override fun describeContents(): Int = 0
        /**
         * Uses the same one-Long layout as AboveMaximum: the Long written here is the only value
         * that BelowMinimum's CREATOR reads.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(amount)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<BelowMinimum> =
                object : Parcelable.Creator<BelowMinimum> {
                    override fun createFromParcel(parcel: Parcel): BelowMinimum =
                        BelowMinimum(parcel.readLong())

                    override fun newArray(size: Int): Array<out BelowMinimum?> =
                        arrayOfNulls(size)
                }
        }
    }
}
