package com.zalsavel.android.auth

import android.os.Handler
import android.os.HandlerThread

/** Starts this thread and returns a handler that runs work on it. */
fun HandlerThread.handler(): Handler {
    start()
    return Handler(looper)
}
