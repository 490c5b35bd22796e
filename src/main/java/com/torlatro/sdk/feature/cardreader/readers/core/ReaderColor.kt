/*
 * Parcelable enum of reader colors that writes each constant to a Parcel as its integer code. The
 * CREATOR rebuilds a constant by looking that code up among the constants.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable

enum class ReaderColor(val code: Int) : Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ReaderColorCreator : Parcelable.Creator<ReaderColor> {
        override fun createFromParcel(source: Parcel): ReaderColor {
            return fromCode(source.readInt())
        }

        fun fromCode(code: Int): ReaderColor {
            // This is a linear search over all constants. A code that matches none, such as 4,
            // throws instead of falling back to Unknown.
            return values().firstOrNull { code == it.code }
                ?: throw RuntimeException("Unknown ordinal $code")
        }

        override fun newArray(size: Int): Array<ReaderColor?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReaderColorCreator()
    }
}
