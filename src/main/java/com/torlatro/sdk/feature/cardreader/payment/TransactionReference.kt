package com.torlatro.sdk.feature.cardreader.payment

import json.JsonObject2

/**
 * The backend's reference data of one transaction. Later requests about it (finalize, abort,
 * refund) carry it in their REFERENCES; two references with the same [value] name one transaction.
 */
class TransactionReference private constructor(private val data: JsonObject2) {

    val value: String get() = data.toString()

    /** Copies every key of the reference into [target]. */
    fun writeTo(target: JsonObject2) {
        data.keys().forEach { target.put(it, data.get(it)) }
    }

    companion object a {
        @JvmStatic
        fun a(data: JsonObject2) = TransactionReference(JsonObject2(data.toString()))
    }
}
