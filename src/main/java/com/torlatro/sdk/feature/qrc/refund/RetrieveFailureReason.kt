/*
 * Defines the closed set of reasons a payment retrieval can fail, each one a singleton object that
 * implements Parcelable so it can be passed in a Parcel. All five objects follow the same
 * hand-written pattern. writeToParcel stores one int, and the matching CREATOR reads it back and
 * returns the existing instance, so identity checks and when branches still work after
 * unparcelling.
 */
package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcel
import android.os.Parcelable

/**
 * Sealed class representing the possible reasons why retrieving a payment may have failed.
 */
sealed class RetrieveFailureReason : Parcelable {

    /**
     * The payment could not be found.
     */
    object NotFound : RetrieveFailureReason() {
        /**
         * Zero, because no file descriptors are written.
         */
        override fun describeContents(): Int = 0
        /**
         * Every reason writes the same value, so the int doesn't tell reasons apart. Which reason
         * comes back depends on the CREATOR that reads it.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotFound> {
            // The int is read and dropped only to move past what writeToParcel wrote. Returning
            // the object keeps a single instance.
            override fun createFromParcel(parcel: Parcel) = NotFound.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<NotFound>(size)
        }
    }

    /**
     * The request was not authorized.
     */
    object NotAuthorized : RetrieveFailureReason() {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel) = NotAuthorized.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<NotAuthorized>(size)
        }
    }

    /**
     * The application is not authenticated.
     */
    object NotAuthenticated : RetrieveFailureReason() {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NotAuthenticated> {
            override fun createFromParcel(parcel: Parcel) = NotAuthenticated.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<NotAuthenticated>(size)
        }
    }

    /**
     * A technical error occurred during the retrieve operation.
     */
    object TechnicalError : RetrieveFailureReason() {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(parcel: Parcel) = TechnicalError.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<TechnicalError>(size)
        }
    }

    /**
     * A network error occurred and the payments could not be reached.
     */
    object NetworkError : RetrieveFailureReason() {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NetworkError> {
            // Same pattern as above. RefundModule reports a null retrieve result with this reason.
            override fun createFromParcel(parcel: Parcel) = NetworkError.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<NetworkError>(size)
        }
    }

}
