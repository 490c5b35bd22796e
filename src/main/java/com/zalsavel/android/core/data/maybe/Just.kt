package com.zalsavel.android.core.data.maybe

/** A [Maybe] holding a value. */
data class Just<out T>(val value: T) : Maybe<T>()
