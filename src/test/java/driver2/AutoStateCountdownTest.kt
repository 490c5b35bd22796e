package driver2

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.cyridor.dispatch.x.R
import com.cyridor.driver.autostate.activity.AutoStateCountdownActivity
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import java.time.Duration

/**
 * D6 automatic job states: the company's "pob" rule (session ext flag 8, `job_auto_state`) fires when the
 * vehicle leaves the pickup with the job waiting; its countdown screen opens, and the countdown's end
 * sends the on-board state to the server.
 */
@RunWith(RobolectricTestRunner::class)
class AutoStateCountdownTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        server.companyInfo.put("extflags", 8).put("job_auto_state", JsonObject2("""{"states":{"pob":{"tries":1,"countdown":5,"delay":0,"radius":50}}}"""))
        server.addVehicle(12, "12", "Car 12")
    }

    private var fixes = 0L

    private fun moveTo(latitude: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 24.95; accuracy = 10f; elapsedRealtimeNanos = ++fixes * 2_000_000_000L }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        await { app.locationService.lastLocation?.latitude == latitude }
    }

    @Test
    fun leavingThePickupOpensTheCountdownWhoseEndPutsThePassengerOnBoard() {
        val jobs = app.driverManager
        jobs.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { jobs.driverState == 1 }
        val id = server.addJob("Main Street 1", "Central Station")
        jobs.scheduleUpdate()
        await { jobs.activeJob != null }

        moveTo(60.17)
        moveTo(60.18) // about 1 km on
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AutoStateCountdownActivity::class.java.name, started.component!!.className)
        val countdown = Robolectric.buildActivity(AutoStateCountdownActivity::class.java, started).setup().get()
        assertEquals(countdown.getString(R.string.auto_state_pob), countdown.findViewById<TextView>(R.id.auto_state_countdown_title_text_view)!!.text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await { server.getJob(id).optInt("status") == 3 }
        assertEquals(3, server.getJob(id).optInt("status"))
        assertTrue(countdown.isFinishing)
    }
}
