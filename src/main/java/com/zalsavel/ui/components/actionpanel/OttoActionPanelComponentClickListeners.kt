/*
 * Implements that interface as an open class that carries no data. Parceling goes through the
 * shared helper and writes nothing, and unparceling just builds a fresh instance through the
 * Parcel constructor, which the creator calls.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable

open class OttoActionPanelComponentClickListeners() : IOttoActionPanelComponentClickListeners {
    /**
     * Reads nothing from the parcel. This matches writeToParcel, whose helper writes nothing, so
     * the parcel's read position stays where it was.
     */
    constructor(`in`: Parcel) : this()

    override fun describeContents() = IOttoActionPanelComponentClickListeners.ParcelableHelper.describeContents(
        this
    )

    override fun writeToParcel(out: Parcel, flags: Int) =
        IOttoActionPanelComponentClickListeners.ParcelableHelper.writeToParcel(this, out, flags)

    companion object {
        // JvmField exposes CREATOR as a static field, which is where the Android parcel machinery
        // looks for it.
        @JvmField
        val CREATOR = OttoActionPanelComponentClickListeners.ClickListenersCreator()
    }

    class ClickListenersCreator : Parcelable.Creator<OttoActionPanelComponentClickListeners> {
        override fun createFromParcel(`in`: Parcel): OttoActionPanelComponentClickListeners {
            return OttoActionPanelComponentClickListeners(`in`)
        }

        override fun newArray(size: Int): Array<OttoActionPanelComponentClickListeners?> {
            return arrayOfNulls(size)
        }
    }
}
