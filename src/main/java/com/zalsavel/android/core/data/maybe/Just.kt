package com.zalsavel.android.core.data.maybe

/** A present value. */
data class Just<out T>(val value: T) : Maybe<T>()
