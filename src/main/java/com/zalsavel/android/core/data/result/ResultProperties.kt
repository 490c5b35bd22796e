package com.zalsavel.android.core.data.result

/** The value of a Success, or null. */
val <T, E> Result<T, E>.orNull: T? get() = getOrNull()

/** The error of a Failure; throws for a Success. */
val <T, E> Result<T, E>.error: E get() = getError()
