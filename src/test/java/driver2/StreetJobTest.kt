package driver2

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.cyridor.dispatch.activity.DestinationSelectActivity
import com.cyridor.dispatch.activity.CreateJobActivity
import com.cyridor.dispatch.x.R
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
 * D9 street job: with a GPS fix, the create-job screen sends a hailed job picked up where the
 * driver is, for the duration chosen; the server queues it as the driver's current job. A
 * destination can be found by the places search (maps proxy stand-in), which also names the pickup.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConnectingGoogleApiClient::class, WorkerThreadFilter::class])
class StreetJobTest : SignedInDriverTest() {
    private val maps = MapsProxyStandIn().addPlace("p1", "Harbour Road 5, Helsinki", 60.17, 24.94)
        .addPlace("p2", "Airport Terminal 2, Vantaa", 60.32, 24.96).start()

    override fun prepare(server: DispatchServerStandIn) {
        server.companyInfo.put("maps_proxy_server", maps.url)
    }

    @After
    fun stopMaps() = maps.stop()

    @Test
    fun aDestinationFoundByThePlacesSearchGoesWithTheJob() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val create = Robolectric.buildActivity(CreateJobActivity::class.java).setup().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94 })
        create.findViewById<View>(R.id.act_createjob_zone_btn)!!.performClick()
        val pick = shadowOf(create).nextStartedActivityForResult
        val destination = Robolectric.buildActivity(DestinationSelectActivity::class.java, pick.intent).setup().get()
        val zones = destination.findViewById<ListView>(R.id.act_destselect_lv)!!
        zones.adapter.getView(0, null, zones).performClick() // the header row: search an address
        searchPlace(destination, "Airport")
        shadowOf(create).receiveResult(pick.intent, shadowOf(destination).resultCode, shadowOf(destination).resultIntent)
        create.findViewById<View>(R.id.act_createjob_ok)!!.performClick()
        await { app.driverManager.shiftState.entries.isNotEmpty() }

        val job = server.getJob(app.driverManager.shiftState.entries.map { (it as model.JobQueue.JobEntry).jobId }.first())
        val details = job.getJSONObject("details")
        assertEquals("Airport Terminal 2, Vantaa", details.getString("to_name"))
        assertEquals(60.32, details.getJSONObject("to").getDouble("lat"), 1e-6)
        assertEquals("Harbour Road 5, Helsinki", details.getString("from_name"))
    }

    @Test
    fun aStreetJobIsSentFromTheDriversPosition() {
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 60.17
        fix.longitude = 24.94
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val create = Robolectric.buildActivity(CreateJobActivity::class.java).setup().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        create.findViewById<View>(R.id.act_createjob_duration_btn)!!.performClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        create.findViewById<View>(R.id.act_createjob_ok)!!.performClick()
        await { app.driverManager.shiftState.entries.isNotEmpty() }

        val job = server.getJob(app.driverManager.shiftState.entries.map { (it as model.JobQueue.JobEntry).jobId }.first())
        val details = job.getJSONObject("details")
        assertEquals(60.17, details.getJSONObject("from").getDouble("lat"), 1e-6)
        assertEquals(create.resources.getIntArray(R.array.busy_duration)[0] * 60, details.getInt("duration"))
    }
}
