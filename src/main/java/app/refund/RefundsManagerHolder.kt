@file:JvmName("RefundsManagerHolder")

package app.refund

import app.logging.Logger2

/**
 * Created on first use and then reused for every call. Kotlin's default lazy is synchronized, so
 * concurrent first calls still create it once.
 */
private val lazyManager = lazy {
    Logger2.create("RefundsManager")
}

fun Logger2.Companion.refundsManagerLogger() = lazyManager.value
