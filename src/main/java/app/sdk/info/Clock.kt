package app.sdk.info

import android.os.SystemClock

/** Wall-clock and elapsed time, in milliseconds unless named otherwise. */
interface Clock {

    fun now(): Long

    fun nowMillis(): Long = now()

    fun elapsedMillis(): Long

    fun elapsedNanos(): Long
}

internal class DefaultClock : Clock {

    override fun now() = System.currentTimeMillis()

    override fun elapsedMillis() = SystemClock.elapsedRealtime()

    override fun elapsedNanos() = SystemClock.elapsedRealtimeNanos()
}
