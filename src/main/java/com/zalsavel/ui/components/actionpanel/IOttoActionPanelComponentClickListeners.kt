/*
 * Declares a Parcelable interface plus a helper object whose functions give implementers a zero
 * contents mask and a write that puts nothing in the parcel.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable

interface IOttoActionPanelComponentClickListeners : Parcelable {
    object ParcelableHelper {
        fun describeContents(listeners: IOttoActionPanelComponentClickListeners) = 0
        fun writeToParcel(listeners: IOttoActionPanelComponentClickListeners, out: Parcel, flags: Int) {}
    }
}
