package driver2

import android.os.Looper
import app.jobs.SessionManager
import com.cyridor.dispatch.x.R
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong

/**
 * D18 shift-limit alerts: under the company's shift rules, a shift near its end warns the driver
 * at each alert's minutes before the end and again when the maximum duration is reached.
 */
@RunWith(RobolectricTestRunner::class)
class ShiftLimitAlertTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
        server.companyExtras.put("shift_rules", JsonObject2("""{"active":true,"max_dur_alert1":10,"max_dur_alert2":2}"""))
    }

    @Test
    fun theDriverIsWarnedBeforeAndAtTheShiftsEnd() {
        // the rules come with the company extras, which the session fetches after sign-in
        await { app.dispatchStore.loadUserJson(app.sessionManager.session.companyId, 0, "extras", AtomicLong()) != null }
        val end = SessionManager.currentServerTime() + 15 * 60_000 // the notifier counts on the server's clock
        synchronized(server) { server.shiftStart.put("shift_info", JsonObject2().put("start_time", end - 3_600_000).put("end_time", end)) }
        app.driverManager.startInspection(12, end, null)
        await { app.driverManager.driverState == 1 }

        // the started activities come back newest first
        fun messages() = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.getStringExtra("msgtext") }.toList().reversed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        assertEquals(listOf(app.getString(R.string.Your_shift_will_end_in) + " 10m"), messages())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        val last = messages()
        assertEquals(last.toString(), 2, last.size)
        assertEquals(app.getString(R.string.Your_shift_will_end_in) + " 2m 0s", last[0])
        assertTrue(last[1], last[1].startsWith(app.getString(R.string.Your_shift_has_reached_its_maximum_duration_of)))
    }
}
