/*
 * Holds one choosable entry and flattens it into a Parcel. Nullable fields are written with a 0/1
 * presence flag ahead of the value, and createFromParcel reads them back in exactly the same
 * order.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

import app.select.OptionState

/**
 * state is a var yet part of the data class's equals and hashCode, so changing it changes
 * equality.
 */
data class SelectOption(
    val name: String,
    val description: String?,
    val iconResId: Int?,
    var state: OptionState?,
    val uuid: UUID
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(name)
            writeString(description)
            // An iconResId of 42 writes 1 then 42, while null writes only 0.
            if (iconResId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(iconResId)
            }
            if (state == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // Written by enum name and restored with OptionState.valueOf, so the name must
                // match an OptionState constant when read.
                writeString(state?.name)
            }
            writeSerializable(uuid)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SelectOption> {
        override fun createFromParcel(parcel: Parcel): SelectOption {
            return SelectOption(
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else OptionState.valueOf(parcel.readString()!!),
                parcel.readSerializable() as UUID
            )
        }

        override fun newArray(size: Int): Array<SelectOption?> {
            return arrayOfNulls(size)
        }
    }
}
