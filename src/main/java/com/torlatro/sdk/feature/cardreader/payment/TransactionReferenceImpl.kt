/*
 * Holds a transaction reference as an optional API reference plus a string metadata map, which can
 * be written into a JSON object, compared by value, passed through a Parcel, and copied with one
 * extra metadata entry. The Parcel constructor must read fields in the order writeToParcel writes
 * them: the string first, then the map.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable
import app.cardpayment.TransactionRequest
import json.JsonObject2

class TransactionReferenceImpl(override val apiReference: String?, val metadata: Map<String, String>) : TransactionReference() {

    /**
     * Reads the API reference, then the map, matching writeToParcel; the map's entries are cast to
     * strings without a check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readHashMap(ClassLoader.getSystemClassLoader()) as Map<String, String>
    )

    override fun getMetadataValue(key: String): String? = metadata.get(key)

    /**
     * Metadata entries are written as sibling keys beside "apiReference", not as a nested object.
     */
    override fun writeTo(json: JsonObject2) {
        json.put("apiReference", apiReference)
        metadata.forEach {
            json.put(it.key, it.value)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionReferenceImpl) return false

        // Equal sizes plus every entry of this map matching in the other means both maps hold the
        // same pairs, so checking one direction is enough.
        return metadata.size == other.metadata.size
                && apiReference == other.apiReference
                && metadata.all { (key: String, value: String) ->
            other.metadata.contains(key) && value == other.metadata[key]
        }
    }

    override fun hashCode(): Int {
        var result = apiReference?.hashCode() ?: 0
        // Map.hashCode depends only on the entries, so equal instances get equal hashes.
        result = 31 * result + metadata.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(apiReference)
        dest?.writeMap(metadata)
    }

    // Adds the paypal ClientMetadataId as extra metaData.
    override fun withClientMetaDataId(paypalClientMetaDataId: String): TransactionReference {
        // Copies the map so this instance stays unchanged; an existing entry under the same key is
        // replaced.
        return TransactionReferenceImpl(
                apiReference = apiReference,
                metadata = metadata.toMutableMap().apply {
                    set("magnesPaypalClientMetaDataId", paypalClientMetaDataId)
                }
        )
    }

    override fun withOptions(request: TransactionRequest): TransactionReference {
        // The request is ignored and the same instance is returned.
        return this
    }

    companion object CREATOR : Parcelable.Creator<TransactionReferenceImpl> {
        override fun newArray(size: Int) = Array<TransactionReferenceImpl?>(size) { null }

        override fun createFromParcel(parcel: Parcel?): TransactionReferenceImpl? {
            // A null parcel yields null rather than an instance.
            return parcel?.run { TransactionReferenceImpl(this) }
        }
    }
}
