package bk

import android.content.Context

/** The context the Venmo QR feature's screens use, bound for them. */
class FeatureContext(val context: Context) {
    companion object
}

fun FeatureContext.Companion.create(context: Context) = FeatureContext(context)
