package bk

import android.content.Context

/** The context the Venmo QR feature's screens use, bound for them. */
class ApiClient(val context: Context) {
    companion object
}

fun ApiClient.Companion.create(context: Context) = ApiClient(context)
