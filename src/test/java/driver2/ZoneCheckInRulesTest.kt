package driver2

import android.location.Location
import android.location.LocationManager
import android.widget.Button
import app.jobs.ZoneCheckInManager.CheckInEvent
import com.cyridor.dispatch.activity.JobQueueActivity
import com.cyridor.dispatch.x.R
import json.JsonArray2
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import java.util.concurrent.CopyOnWriteArrayList

/**
 * D8 check-in rules (ZoneCheckInManager): the zone the fixes fall in, a check-in refused beyond the
 * shift's distance limit, the countdown to reach the zone, and check-out (by the driver, or when the
 * vehicle gets busy). Zone 7 spans 60.1-60.2 N, 24.9-25.0 E.
 */
@RunWith(RobolectricTestRunner::class)
class ZoneCheckInRulesTest : SignedInDriverTest() {
    private val zones get() = app.zoneCheckInManager

    override fun prepare(server: DispatchServerStandIn) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        simulate(60.05) // 5 km south of the zone
        server.companyInfo.put("zone_checkin", 1)
        server.companyExtras.put("zones", JsonArray2("""[{"id":7,"name":"Harbour","boundary":[24900000,60100000,25000000,60100000,25000000,60200000,24900000,60200000]}]"""))
        server.addVehicle(12, "12", "Taxi 12")
        server.shiftStart.put("app_config", JsonObject2("""{"zone_check_in":{"distance_limit":1000,"time_to_enter":60}}"""))
    }

    private var fixes = 0L

    private fun simulate(latitude: Double) {
        // a fix each 2 s: the location manager passes on no fix sooner than the app's 1 s interval
        val fix = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 24.95; accuracy = 10f; elapsedRealtimeNanos = ++fixes * 2_000_000_000L }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    private fun moveTo(latitude: Double) {
        simulate(latitude)
        await { app.locationService.lastLocation?.latitude == latitude }
    }

    @Test
    fun farFromTheZoneCheckInIsRefusedNearItTheDriverHasTimeToReachIt() {
        await { zones.zoneCount > 0 }
        assertEquals(0, zones.currentZoneId)
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { zones.hasTimeToEnter() }
        val events = CopyOnWriteArrayList<CheckInEvent>()
        zones.addListener { events.add(it) }

        zones.onZoneStateChanged(7, 2) // as ZoneSelectActivity checks in
        assertFalse(zones.isCheckedIn)

        moveTo(60.095) // about 550 m from the zone: within the limit
        zones.onZoneStateChanged(7, 2)
        assertTrue(zones.isCheckedIn)
        assertTrue(zones.isCountingDown)

        moveTo(60.15) // inside before the deadline
        await { !zones.isCountingDown && zones.currentZoneId == 7 }
        assertTrue(events.any { it is CheckInEvent.Arrived })
        assertEquals(7, zones.currentZoneId)
    }

    @Test
    fun theDriverChecksOutAndABusyVehicleLeavesItsZone() {
        await { zones.zoneCount > 0 }
        zones.onZoneStateChanged(7, 2) // no shift rules: checked in at once
        assertTrue(zones.isCheckedIn)
        val queue = Robolectric.buildActivity(JobQueueActivity::class.java).setup().get()
        queue.findViewById<Button>(R.id.jq_zone_queue_checkin_button)!!.performClick()
        assertFalse(zones.isCheckedIn)

        zones.onZoneStateChanged(7, 2)
        assertTrue(zones.isCheckedIn)
        server.addJob("Harbour Road 5", "Old Town")
        app.driverManager.scheduleUpdate()
        await { !zones.isCheckedIn }
        assertFalse(zones.isCheckedIn)
    }
}
