package driver2

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import android.widget.ListView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.activity.DestinationSelectActivity
import com.cyridor.dispatch.x.R
import model.JobQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        server.companyExtras.put("zones", json.JsonArray2("""[{"id":7,"name":"Harbour","boundary":[24900000,60100000,25000000,60100000,25000000,60200000,24900000,60200000]}]"""))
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
    fun anEditedDestinationStaysOnTheTabAfterTheNextPoll() {
        startShift()
        val id = server.addJob("Main Street 1", "Central Station")
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }
        val current = app.openJobViewTab(CurrentJobActivity::class.java)
        val to = current.findViewById<TextView>(R.id.detail_to_tv)!!
        await { to.text.toString() == "Central Station" }
        current.findViewById<View>(R.id.cjob_editdest_img)!!.performClick()
        val pick = shadowOf(current).nextStartedActivityForResult
        val destination = Robolectric.buildActivity(DestinationSelectActivity::class.java, pick.intent).setup().get()
        val zones = destination.findViewById<ListView>(R.id.act_destselect_lv)!!
        zones.performItemClick(null, 2, 0) // below the search header and "no zone": 7, Harbour
        shadowOf(current).receiveResult(pick.intent, shadowOf(destination).resultCode, shadowOf(destination).resultIntent)
        await { server.getJob(id).getObject("details").optString("to_name") == "7, Harbour" }
        app.driverManager.scheduleUpdate()
        await { to.text.toString() == "7, Harbour" }
        assertEquals("7, Harbour", to.text.toString())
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
