/*
 * Carries a successful Result's value; its Nothing error type lets it fit any Result<T, E>.
 */
package com.zalsavel.android.core.data.result

data class Success<out T>(val value: T) : Result<T, Nothing>()
