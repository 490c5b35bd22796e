package driver2

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.cyridor.dispatch.activity.JobQueueActivity
import com.cyridor.dispatch.activity.MyJobInfoActivity
import com.cyridor.dispatch.activity.ZoneSelectActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import json.JsonArray2
import standin.dispatch.DispatchServerStandIn

/**
 * D8 job queue: the job view's queue tab lists the driver's queued job, and a tap on it opens
 * that job's info with its pickup. With the company's zones (signed in before the first GPS fix),
 * the menu's Zones opens the queue screen, the driver checks into one and its queue lists the
 * vehicles waiting there.
 */
@RunWith(RobolectricTestRunner::class)
class JobQueueInfoTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        server.companyInfo.put("zone_checkin", 1)
        server.companyExtras.put("zones", JsonArray2("""[{"id":7,"name":"Harbour","boundary":[24900000,60100000,25000000,60100000,25000000,60200000,24900000,60200000]}]"""))
        server.addVehicle(12, "12", "Taxi 12").zoneQueues[7] = mutableListOf(12)
    }

    @Test
    fun theDriverChecksIntoAZoneAndItsQueueIsShown() {
        // signed in before the first fix
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.15; longitude = 24.95 })
        await { app.zoneCheckInManager.zoneCount > 0 }
        val menu = openMainMenu(app)
        menu.tapMenuItem(R.string.Zones)
        val queue = Robolectric.buildActivity(JobQueueActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val checkIn = queue.findViewById<Button>(R.id.jq_zone_queue_checkin_button)!!
        checkIn.performClick()
        val select = Robolectric.buildActivity(ZoneSelectActivity::class.java, shadowOf(queue).nextStartedActivity).setup().get()
        val zones = select.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        zones.performItemClick(zones.adapter.getView(0, null, zones), 0, 0)

        queue.findViewById<View>(R.id.jq_show_btn)!!.performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1) // my zone queue
        val list = queue.findViewById<ListView>(R.id.jobqueue_listview)!!
        await { list.adapter.count > 0 }
        assertEquals(queue.getString(R.string.Zone_checkout) + " (7)", checkIn.text.toString())
        assertEquals("Taxi 12", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.vc_li_vehiclename)!!.text.toString())
    }

    @Test
    fun theQueuedJobIsListedAndATapShowsItsInfo() {
        val id = server.addJob("Harbour Road 5", "Old Town")
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }

        val queue = app.openJobViewTab(JobQueueActivity::class.java)
        val list = queue.findViewById<ListView>(R.id.jobqueue_listview)!!
        assertEquals(1, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val intent = shadowOf(queue).nextStartedActivity
        assertEquals(id, intent.getLongExtra("jobid", 0))

        val info = Robolectric.buildActivity(MyJobInfoActivity::class.java, intent).setup().get()
        assertEquals("Harbour Road 5", info.findViewById<TextView>(R.id.detail_from_tv)!!.text.toString())
    }
}
