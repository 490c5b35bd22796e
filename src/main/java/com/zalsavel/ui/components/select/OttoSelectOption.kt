/*
 * Holds one selectable option and writes it to and reads it from a Parcel by hand. writeToParcel
 * and OptionParcelCreator must keep the same field order: name, description, icon flag and value,
 * state flag and enum name, then the UUID as a serializable.
 */
package com.zalsavel.ui.components.select

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import app.select.OptionState

data class OttoSelectOption(
    val name: String,
    val description: String?,
    val iconResId: Int?,
    var state: OptionState?,
    val uuid: UUID
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(name)
        writeString(description)
        // A 0 flag marks null, and a 1 flag is followed by the value. E.g. no icon and state
        // SELECTED write 0, then 1 and "SELECTED".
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
            writeString(state!!.name)
        }
        writeSerializable(uuid)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoSelectOption> = OptionParcelCreator()
    }

    class OptionParcelCreator : Parcelable.Creator<OttoSelectOption> {
        override fun createFromParcel(parcel: Parcel): OttoSelectOption {
            return parcel.run {
                // Reading fails if name was written as null or if the stored state name is not an
                // OptionState constant.
                OttoSelectOption(
                    name = readString()!!,
                    description = readString(),
                    iconResId = if (readInt() == 0) null
                    else readInt(),
                    state = if (readInt() == 0) null
                    else OptionState.valueOf(readString()!!),
                    uuid = readSerializable() as UUID
                )
            }
        }

        override fun newArray(size: Int): Array<OttoSelectOption?> {
            return arrayOfNulls(size)
        }
    }
}
