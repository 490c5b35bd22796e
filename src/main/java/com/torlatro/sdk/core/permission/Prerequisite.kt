package com.torlatro.sdk.core.permission

import android.Manifest
import android.os.Parcel
import android.os.Parcelable
import app.http2.PaymentAction

/**
 * Something a feature's screen needs before it can run; RequirementsFragment checks them in
 * [priority] order and shows the first one that is not met.
 */
sealed class Prerequisite(val priority: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    sealed class Authentication(val action: PaymentAction) : Prerequisite(1) {
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(action.name)

        class Granted(action: PaymentAction) : Authentication(action) {
            override fun equals(other: Any?) = other is Granted && other.action == action
            override fun hashCode() = action.hashCode()

            companion object {
                @JvmField
                val CREATOR = creator { Granted(PaymentAction.valueOf(it.readString()!!)) }
            }
        }

        class Elevated(action: PaymentAction) : Authentication(action) {
            override fun equals(other: Any?) = other is Elevated && other.action == action
            override fun hashCode() = action.hashCode() + 1

            companion object {
                @JvmField
                val CREATOR = creator { Elevated(PaymentAction.valueOf(it.readString()!!)) }
            }
        }
    }

    sealed class Permission(priority: Int, val permissions: Array<String>) : Prerequisite(priority) {
        object Location : Permission(
            2, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        ) {
            @JvmField
            val CREATOR = creator { Location }
        }

        object Bluetooth : Permission(
            4, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
        ) {
            @JvmField
            val CREATOR = creator { Bluetooth }
        }
    }

    sealed class SystemFeature(priority: Int) : Prerequisite(priority) {
        object Network : SystemFeature(0) {
            @JvmField
            val CREATOR = creator { Network }
        }

        object Location : SystemFeature(3) {
            @JvmField
            val CREATOR = creator { Location }
        }

        object Bluetooth : SystemFeature(5) {
            @JvmField
            val CREATOR = creator { Bluetooth }
        }

        object NFC : SystemFeature(6) {
            @JvmField
            val CREATOR = creator { NFC }
        }
    }
}

private inline fun <reified T : Prerequisite> creator(crossinline read: (Parcel) -> T) =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = read(source)
        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
    }
