package driver2

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.x.R
import model.JobQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.dispatch.DispatchServerStandIn

/**
 * D6 current job: with a shift on and a job in the driver's queue, the menu's job view opens the
 * tab screen; its first tab, the current job, shows the job's pickup, its on-board button sends
 * the new status to the server, and near the destination (the company's clr_dist) Clear opens the
 * queue to the next job. With no job, Away is sent for the duration picked.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentJobTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.companyInfo.put("clr_dist", 300)
        server.addVehicle(12, "12", "Car 12")
    }

    private fun startShift() {
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
    }

    @Test
    fun theQueuedJobShowsOnTheCurrentJobTabOnBoardAndClearingReachTheServer() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        startShift()
        val id = server.addJob("Main Street 1", "Central Station")
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }

        val current = app.openJobViewTab(CurrentJobActivity::class.java)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94 })
        val from = current.findViewById<TextView>(R.id.detail_from_tv)!!
        await { from.text.toString() == "Main Street 1" }
        assertEquals("Main Street 1", from.text.toString())

        current.findViewById<View>(R.id.pob_button)!!.performClick()
        await { server.getJob(id).optInt("status") == 3 }
        assertEquals(3, server.getJob(id).optInt("status"))
        val clear = current.findViewById<View>(R.id.clear_button)!!
        await { clear.isShown }
        clear.performClick()
        await { app.driverManager.isBusy }
        assertTrue(app.driverManager.isBusy)
    }

    @Test
    fun awayIsSentForTheDurationPicked() {
        startShift()
        val current = app.openJobViewTab(CurrentJobActivity::class.java)
        current.findViewById<View>(R.id.away_button)!!.performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        await { app.driverManager.shiftState.entries.isNotEmpty() }
        assertEquals(10 * 60, (app.driverManager.shiftState.entries[0] as JobQueue.AwayEntry).duration)
    }
}
