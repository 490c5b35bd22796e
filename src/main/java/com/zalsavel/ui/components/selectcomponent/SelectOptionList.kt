/*
 * Parcels a list of SelectOption as a count followed by each option's fields, reusing
 * SelectOption's writer and CREATOR for every element.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Parcel
import android.os.Parcelable

data class SelectOptionList(
    val selectOptions: List<SelectOption>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // The size prefix tells the reader how many options follow; an empty list writes 0 and
            // reads back empty.
            writeInt(selectOptions.size)
            selectOptions.forEach { it.writeToParcel(this, flags) }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SelectOptionList> {
        override fun createFromParcel(parcel: Parcel): SelectOptionList {
            val size = parcel.readInt()
            val list = ArrayList<SelectOption>(size)
            // Each call advances the shared parcel position, so options come back in the order
            // they were written.
            for (i in 0 until size) {
                list.add(SelectOption.CREATOR.createFromParcel(parcel))
            }
            return SelectOptionList(list)
        }

        override fun newArray(size: Int): Array<SelectOptionList?> {
            return arrayOfNulls(size)
        }
    }
}
