/*
 * Holds one action panel option and parcels its four fields in a fixed order. createFromParcel
 * reads them back in that same order, so any change to one side must be mirrored on the other.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable

public data class OttoActionPanelOption(
    val optionLabel: String,
    val optionIconResId: Int?,
    val optionContentDescription: String,
    val optionIsDestructive: Boolean
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(optionLabel)
        // The nullable icon id is written with a presence flag in front. The inner writeInt(1)
        // runs before the outer write, so id 42 becomes the ints 1, 42 and null becomes a single
        // 0.
        out.writeInt(optionIconResId?.let {
            out.writeInt(1)
            it
        } ?: 0)
        out.writeString(optionContentDescription)
        out.writeInt(if (optionIsDestructive) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoActionPanelOption> = OptionCreator()
    }

    class OptionCreator : Parcelable.Creator<OttoActionPanelOption> {
        override fun createFromParcel(parcel: Parcel): OttoActionPanelOption {
            // A first int of 0 means no icon; any other value means the next int is the id. The
            // non-null asserts fail if a string was written as null.
            return OttoActionPanelOption(
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<OttoActionPanelOption?> {
            return arrayOfNulls(size)
        }
    }
}
