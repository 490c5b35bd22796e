package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The QR-code payment providers. Parcelled by name; each object reads back as itself.
 */
sealed class QrcPaymentType(private val name: String) : Parcelable {
    object PayPal : QrcPaymentType("PayPal") {
        @JvmField val CREATOR = Creator { PayPal }
    }

    object Venmo : QrcPaymentType("Venmo") {
        @JvmField val CREATOR = Creator { Venmo }
    }

    object Klarna : QrcPaymentType("Klarna") {
        @JvmField val CREATOR = Creator { Klarna }
    }

    override fun toString() = name

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    class Creator<T : QrcPaymentType>(private val instance: () -> T) : Parcelable.Creator<QrcPaymentType> {
        override fun createFromParcel(source: Parcel): QrcPaymentType = instance().also { source.readString() }
        override fun newArray(size: Int) = arrayOfNulls<QrcPaymentType>(size)
    }
}
