/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.zalsavel.android.auth.exceptions

public class InvalidRefreshTokenException(message: String? = null) : RuntimeException(message)
