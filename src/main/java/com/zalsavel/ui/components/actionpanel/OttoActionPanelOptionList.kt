/*
 * Parcels a list of options as a count followed by each option in list order. It reads them back
 * by calling the option creator that many times on the same parcel.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable

public data class OttoActionPanelOptionList(val options: List<OttoActionPanelOption>) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(options.size)
        options.forEach { option -> option.writeToParcel(out, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoActionPanelOptionList> = OptionListCreator()
    }

    class OptionListCreator : Parcelable.Creator<OttoActionPanelOptionList> {
        override fun createFromParcel(parcel: Parcel): OttoActionPanelOptionList {
            val size = parcel.readInt()
            // The list is presized to the count. A count of 0 gives an empty list, and a count of
            // 3 reads three options one after another.
            val options = ArrayList<OttoActionPanelOption>(size).apply {
                repeat(size) {
                    add(OttoActionPanelOption.CREATOR.createFromParcel(parcel))
                }
            }
            return OttoActionPanelOptionList(options)
        }

        override fun newArray(size: Int): Array<OttoActionPanelOptionList?> {
            return arrayOfNulls(size)
        }
    }
}
