package com.zalsavel.android.serialization

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Turns a response body's JSON text into objects (Gson).
 */
interface JsonDeserializer {
    fun <T> deserialize(responseBodyString: String, typeWrapper: TypeWrapper<T>): T

    fun <T : Any> deserialize(responseBodyString: String, responseBodyType: KClass<T>): T

    /** Subclass as `object : TypeWrapper<List<X>>() {}` to keep the generic type. */
    abstract class TypeWrapper<T> {
        val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    companion object {
        fun create(): JsonDeserializer = object : JsonDeserializer {
            private val gson = Gson()

            override fun <T> deserialize(responseBodyString: String, typeWrapper: TypeWrapper<T>): T =
                gson.fromJson(responseBodyString, typeWrapper.type)

            override fun <T : Any> deserialize(responseBodyString: String, responseBodyType: KClass<T>): T =
                gson.fromJson(responseBodyString, responseBodyType.java)
        }
    }
}
