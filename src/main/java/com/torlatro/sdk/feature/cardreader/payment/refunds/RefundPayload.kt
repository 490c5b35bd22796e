/*
 * Parcelable refund result made of two numbers, a required uuid text and two optional texts. The
 * no-argument constructor fills the numbers with Math.random() * 1000 truncated, giving 0 to 999
 * (0.4567 becomes 456), and uses a fresh random UUID with both extra texts null.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class RefundPayload(
    private val randomFirst: Long,
    private val randomSecond: Long,
    private val uuid: String,
    private val extraData: String?,
    private val extraInfo: String?,
) : Parcelable {

    // Second copy of the uuid, kept in its own field
    private val uuidCopy = uuid

    /**
     * Reads in writeToParcel's order; only a null uuid throws, while the two extra texts may be
     * null. uuidCopy is not stored in the parcel and is set again from the uuid read here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString() ?: throw IllegalArgumentException("Broken parcel"),
        parcel.readString(),
        parcel.readString(),
    )

    // Payload filled with random values
    constructor() : this(
        (Math.random() * 1000).toLong(),
        (Math.random() * 1000).toLong(),
        UUID.randomUUID().toString(),
        null,
        null,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(randomFirst)
        parcel.writeLong(randomSecond)
        parcel.writeString(uuid)
        parcel.writeString(extraData)
        parcel.writeString(extraInfo)
    }

    override fun describeContents(): Int = 0

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RefundPayload?> = RefundPayloadCreator()
    }

    private class RefundPayloadCreator : Parcelable.Creator<RefundPayload?> {

        /**
         * Returns null for a null parcel.
         */
        override fun createFromParcel(parcel: Parcel?): RefundPayload? {
            return parcel?.run(::RefundPayload)
        }

        override fun newArray(size: Int): Array<RefundPayload?> {
            return arrayOfNulls(size)
        }
    }
}
