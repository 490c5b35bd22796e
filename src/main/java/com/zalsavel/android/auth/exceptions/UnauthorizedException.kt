package com.zalsavel.android.auth.exceptions

/** No account is signed in, or the server refused the token. */
class UnauthorizedException(message: String = "Not logged in") : Exception(message)
