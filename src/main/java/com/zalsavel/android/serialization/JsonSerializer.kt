package com.zalsavel.android.serialization

import com.google.gson.Gson

/** Turns objects into a request body's JSON text (Gson), the counterpart of JsonDeserializer. */
object JsonSerializer {
    private val gson = Gson()

    fun serializeToString(value: Any): String = gson.toJson(value)
}
