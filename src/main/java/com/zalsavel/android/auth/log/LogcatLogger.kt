package com.zalsavel.android.auth.log

import android.util.Log

/** Writes to logcat under the tag "TorlatroAuth". */
class LogcatLogger : Logger {
    override fun log(message: String, error: Throwable?) {
        Log.d("TorlatroAuth", message, error)
    }
}
