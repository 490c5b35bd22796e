package driver2

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import com.cyridor.dispatch.activity.CreateJobActivity
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.activity.DestinationSelectActivity
import com.cyridor.dispatch.x.R
import json.JsonArray2
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.dispatch.DispatchServerStandIn
import standin.maps.MapsProxyStandIn

/**
 * D9 street job: Busy on the current job tab of a taxi's shift opens the create-job screen, which
 * sends a hailed job picked up where the driver is, for the duration chosen; the server queues it
 * as the driver's current job. A destination can be found by the places search (maps proxy
 * stand-in) from the destination list of the company's zones; the search also names the pickup.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConnectingGoogleApiClient::class, WorkerThreadFilter::class])
class StreetJobTest : SignedInDriverTest() {
    private val maps = MapsProxyStandIn().addPlace("p1", "Harbour Road 5, Helsinki", 60.17, 24.94)
        .addPlace("p2", "Airport Terminal 2, Vantaa", 60.32, 24.96).start()

    override fun prepare(server: DispatchServerStandIn) {
        server.companyInfo.put("maps_proxy_server", maps.url)
        server.companyExtras.put("zones", JsonArray2("""[{"id":7,"name":"Harbour","boundary":[24900000,60100000,25000000,60100000,25000000,60200000,24900000,60200000]}]"""))
        server.addVehicle(12, "12", "Taxi 12")
    }

    @After
    fun stopMaps() = maps.stop()

    /** Busy on the current job tab, with a GPS fix: the create-job screen. */
    private fun createJobFromBusy(): CreateJobActivity {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        val current = app.openJobViewTab(CurrentJobActivity::class.java)
        current.findViewById<View>(R.id.busy_button)!!.performClick()
        val create = Robolectric.buildActivity(CreateJobActivity::class.java, shadowOf(current).nextStartedActivity).setup().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94 })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return create
    }

    private fun sentJob(create: CreateJobActivity): json.JsonObject2 {
        create.findViewById<View>(R.id.act_createjob_ok)!!.performClick()
        await { app.driverManager.shiftState.entries.isNotEmpty() }
        return server.getJob(app.driverManager.shiftState.entries.map { (it as model.JobQueue.JobEntry).jobId }.first()).getJSONObject("details")
    }

    @Test
    fun aDestinationFoundByThePlacesSearchGoesWithTheJob() {
        val create = createJobFromBusy()
        create.findViewById<View>(R.id.act_createjob_zone_btn)!!.performClick()
        val pick = shadowOf(create).nextStartedActivityForResult
        val destination = Robolectric.buildActivity(DestinationSelectActivity::class.java, pick.intent).setup().get()
        val zones = destination.findViewById<ListView>(R.id.act_destselect_lv)!!
        assertEquals("7, Harbour", zones.adapter.getView(2, null, zones).let { it as android.widget.TextView }.text.toString())
        destination.tap("Search address")
        searchPlace(destination, "Airport")
        shadowOf(create).receiveResult(pick.intent, shadowOf(destination).resultCode, shadowOf(destination).resultIntent)

        val details = sentJob(create)
        assertEquals("Airport Terminal 2, Vantaa", details.getString("to_name"))
        assertEquals(60.32, details.getJSONObject("to").getDouble("lat"), 1e-6)
        assertEquals("Harbour Road 5, Helsinki", details.getString("from_name"))
        assertEquals(60.17, details.getJSONObject("from").getDouble("lat"), 1e-6)
    }

    @Test
    fun aDestinationFoundStaysWithTheJobWhenTheScreenTurns() {
        val create = createJobFromBusy()
        create.findViewById<View>(R.id.act_createjob_zone_btn)!!.performClick()
        val pick = shadowOf(create).nextStartedActivityForResult
        val destination = Robolectric.buildActivity(DestinationSelectActivity::class.java, pick.intent).setup().get()
        destination.tap("Search address")
        searchPlace(destination, "Airport")
        shadowOf(create).receiveResult(pick.intent, shadowOf(destination).resultCode, shadowOf(destination).resultIntent)
        val saved = android.os.Bundle()
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(create, saved)
        val turned = Robolectric.buildActivity(CreateJobActivity::class.java, create.intent).setup(saved).get()

        val details = sentJob(turned)
        assertEquals("Airport Terminal 2, Vantaa", details.getString("to_name"))
        assertEquals(60.32, details.getJSONObject("to").getDouble("lat"), 1e-6)
    }

    @Test
    fun aStreetJobIsSentForTheDurationChosen() {
        val create = createJobFromBusy()
        create.findViewById<View>(R.id.act_createjob_duration_btn)!!.performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        assertEquals(10 * 60, sentJob(create).getInt("duration"))
    }
}
