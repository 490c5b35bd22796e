package com.zalsavel.android.auth.log

/** Where the auth library writes its log lines. */
interface Logger {
    fun log(message: String, error: Throwable? = null)
}
