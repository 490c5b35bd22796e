package driver2

import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.cyridor.dispatch.activity.CreateJobActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * D9 street job: with a GPS fix, the create-job screen sends a hailed job picked up where the
 * driver is, for the duration chosen; the server queues it as the driver's current job.
 */
@RunWith(RobolectricTestRunner::class)
class StreetJobTest : SignedInDriverTest() {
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
