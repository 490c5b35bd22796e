package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import app.cardpayment.TransactionRequest
import json.JsonObject2

/**
 * The caller's reference of one transaction: its api reference and metadata. Later requests about
 * it (finalize, abort, refund) carry it in their REFERENCES; two references with the same [value]
 * name one transaction.
 */
abstract class TransactionReference : Parcelable {

    abstract val apiReference: String?

    val value: String get() = apiReference.orEmpty()

    abstract fun getMetadataValue(key: String): String?

    /** Copies the api reference and every metadata entry into [json]. */
    abstract fun writeTo(json: JsonObject2)

    abstract fun withClientMetaDataId(paypalClientMetaDataId: String): TransactionReference

    abstract fun withOptions(request: TransactionRequest): TransactionReference

    /** Builds a reference from its api reference ([putMetadata] adds a metadata entry, [build] builds). */
    class Builder(private val apiReference: String) {
        private val metadata = LinkedHashMap<String, String>()

        fun putMetadata(key: String, value: String?): Builder = apply { if (value != null) metadata[key] = value }

        fun build(): TransactionReference = TransactionReferenceImpl(apiReference, metadata)
    }

    companion object {
        /** The reference a backend answer carries: "apiReference" and the metadata beside it. */
        @JvmStatic
        fun fromJson(data: JsonObject2): TransactionReference {
            val metadata = LinkedHashMap<String, String>()
            data.keys().forEach { if (it != "apiReference") metadata[it] = data.get(it).toString() }
            return TransactionReferenceImpl(if (data.has("apiReference")) data.getString("apiReference") else null, metadata)
        }
    }
}
