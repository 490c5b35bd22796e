package com.zalsavel.android.core.data.maybe

/** An absent value. */
object None : Maybe<Nothing>()
