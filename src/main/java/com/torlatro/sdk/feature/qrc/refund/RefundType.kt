package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcel
import android.os.Parcelable

/**
 * How much of a payment to refund: all of it, or the given amount.
 */
sealed class RefundType : Parcelable {
    object Full : RefundType() {
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        @JvmField
        val CREATOR = object : Parcelable.Creator<Full> {
            override fun createFromParcel(source: Parcel) = Full
            override fun newArray(size: Int) = arrayOfNulls<Full>(size)
        }
    }

    class Partial(val amount: Long) : RefundType() {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(amount)

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Partial> {
                override fun createFromParcel(source: Parcel) = Partial(source.readLong())
                override fun newArray(size: Int) = arrayOfNulls<Partial>(size)
            }
        }
    }

    override fun describeContents() = 0
}
