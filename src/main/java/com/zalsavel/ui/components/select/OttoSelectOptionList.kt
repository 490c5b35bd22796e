/*
 * Wraps a list of options as a Parcelable, writing the count followed by each option's fields
 * inline.
 */
package com.zalsavel.ui.components.select

import android.os.Parcel
import android.os.Parcelable

data class OttoSelectOptionList(
    var selectOptions: List<OttoSelectOption>
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeInt(selectOptions.size)
        // Options are written with their own writeToParcel rather than writeParcelable, so no
        // class name is stored and the reader must call OttoSelectOption.CREATOR directly. Two
        // options give the count 2 followed by two option records.
        selectOptions.forEach { item ->
            item.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoSelectOptionList> = OptionListParcelCreator()
    }

    class OptionListParcelCreator : Parcelable.Creator<OttoSelectOptionList> {
        override fun createFromParcel(parcel: Parcel): OttoSelectOptionList {
            return parcel.run {
                val size = readInt()
                // A negative count fails here, since ArrayList rejects a negative capacity.
                val options = ArrayList<OttoSelectOption>(size)
                var i = 0
                while (i != size) {
                    options.add(OttoSelectOption.CREATOR.createFromParcel(parcel))
                    i++
                }
                OttoSelectOptionList(options)
            }
        }

        override fun newArray(size: Int): Array<OttoSelectOptionList?> {
            return arrayOfNulls(size)
        }
    }
}
