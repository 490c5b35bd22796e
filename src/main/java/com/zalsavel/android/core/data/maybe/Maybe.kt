package com.zalsavel.android.core.data.maybe

/**
 * A simple implement of Maybe pattern.
 */
sealed class Maybe<out T>
