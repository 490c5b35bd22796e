/*
 * Parcelable enum of reader models. Each model carries an integer code, which is written to a
 * Parcel and read back through the CREATOR, and a string tag, which getTag produces and matchesTag
 * recognizes. The DatecsV1 tag depends on the encrypted flag, so both of its tags match.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable
import card.reader.Flags

enum class ReaderModel(val code: Int) : Parcelable {
    DatecsV1(1), DatecsV2(2), DatecsTouchV1(5);

    /**
     * This runs for each constant as the enum loads, so giving any constant code 3 or 4 makes
     * class initialization fail with an AssertionError.
     */
    init {
        if (code == 3 || code == 4) {
            throw AssertionError("these values were used for Miura, should NOT use anymore")
        }
    }

    fun matchesTag(tag: String) =
        when (this) {
            DatecsV2 -> "com.zalsavel.reader.datecs.2" == tag
            DatecsV1 -> "com.zalsavel.reader.datecs.1" == tag || "com.zalsavel.reader.datecs.1.no_ctls" == tag
            DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1" == tag
        }

    /**
     * For DatecsV1, an encrypted flag gives the plain tag and an unencrypted one gives the no_ctls
     * tag; the other models ignore flags.
     */
    fun getTag(flags: Flags) =
        when (this) {
            DatecsV2 -> "com.zalsavel.reader.datecs.2"
            DatecsV1 -> if (flags.getEncrypted()) "com.zalsavel.reader.datecs.1" else "com.zalsavel.reader.datecs.1.no_ctls"
            DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
        }

    override fun toString(): String =
        when (this) {
            DatecsV2 -> "DatecsV2"
            DatecsV1 -> "DatecsV1"
            DatecsTouchV1 -> "DatecsTouchV1"
        }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    class ReaderModelCreator : Parcelable.Creator<ReaderModel> {
        override fun createFromParcel(source: Parcel): ReaderModel {
            // fromCode returns null for an unknown code, which error turns into an
            // IllegalStateException here.
            return fromCode(source.readInt()) ?: error("Should never happen")
        }

        fun fromCode(code: Int) = values().firstOrNull { it.code == code }

        override fun newArray(size: Int): Array<ReaderModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReaderModelCreator()
    }
}
