package com.zalsavel.android.core.data.result

/**
 * A simple implement of Result pattern.
 * Useful when the operation can result in becoming a successful (with [Success]) or erroneous (with [Failure]) operation.
 *
 * Use [asSuccess] and [asFailure] ext-functions to create Result instances.
 */
sealed class Result<out T, out E>
