/*
 * Accepts calendar days whose millisecond value lies between minDate and maxDate. It parcels both
 * bounds, minimum first, and the creator reads them back in that same order.
 */
package com.zalsavel.ui.components.datepicker

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

public class RangeValidator(private val minDate: Long = 0, private val maxDate: Long = 0) :
    CalendarConstraints.DateValidator {

    /**
     * Both ends are inclusive. With bounds of 100 and 200, pivots 100 and 200 pass and 201 fails;
     * with the default bounds, only 0 passes.
     */
    override fun isValid(pivot: Long): Boolean {
        return maxDate >= pivot && minDate <= pivot
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(minDate)
        dest.writeLong(maxDate)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RangeValidator> = RangeValidatorCreator()
    }

    class RangeValidatorCreator : Parcelable.Creator<RangeValidator> {
        /**
         * The read order must match writeToParcel, or the two bounds come back swapped.
         */
        override fun createFromParcel(parcel: Parcel): RangeValidator {
            val minDate = parcel.readLong()
            val maxDate = parcel.readLong()
            return RangeValidator(minDate, maxDate)
        }

        override fun newArray(size: Int): Array<RangeValidator?> {
            return arrayOfNulls(size)
        }
    }
}
