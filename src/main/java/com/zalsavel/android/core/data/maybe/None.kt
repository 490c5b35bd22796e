package com.zalsavel.android.core.data.maybe

/** A [Maybe] holding nothing. */
object None : Maybe<Nothing>()
