package jobs

import android.location.Location
import android.os.Looper
import gps.GpsSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** D21 GPS loss detection: the watchdog raises the lost-GPS action once when fixes stop. */
@RunWith(RobolectricTestRunner::class)
class DriverLocationWatchdogTest {
    private class Source : GpsSource {
        val listeners = mutableListOf<GpsSource.GpsListener>()
        override fun getLastLocation(): Location? = null
        override fun addListener(listener: GpsSource.GpsListener) { listeners.add(listener) }
        override fun removeListener(listener: GpsSource.GpsListener) { listeners.remove(listener) }
        fun fix() = listeners.forEach { it.onLocationChanged(Location("gps").apply { latitude = 60.17; longitude = 24.94 }) }
    }

    @Test
    fun lostFixesRaiseTheTimeoutOnceAndOnlyWhileTracking() {
        val source = Source()
        var timeouts = 0
        val watchdog = LocationWatchdog(RuntimeEnvironment.getApplication(), source, 60_000L)
        watchdog.setTimeoutAction { timeouts++ }
        val looper = shadowOf(Looper.getMainLooper())

        looper.idleFor(Duration.ofMinutes(5))
        assertEquals("not tracking: no warning", 0, timeouts)

        watchdog.startTracking()
        looper.idleFor(Duration.ofSeconds(50))
        source.fix()
        looper.idleFor(Duration.ofSeconds(50))
        assertEquals("a fix within the timeout keeps it quiet", 0, timeouts)
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(1, timeouts)
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals("raised once until a fix comes back", 1, timeouts)

        source.fix()
        watchdog.stopTracking()
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals(1, timeouts)
    }

    @Test
    fun gpsSwitchedOffWhileTrackingRaisesAtOnce() {
        val source = Source()
        var timeouts = 0
        val watchdog = LocationWatchdog(RuntimeEnvironment.getApplication(), source, 60_000L)
        watchdog.setTimeoutAction { timeouts++ }
        watchdog.startTracking()
        source.listeners.forEach { it.onGpsDisabled() }
        assertEquals(1, timeouts)
    }
}
