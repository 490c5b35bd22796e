package driver2

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import app.util2.TimeFormatter
import com.cyridor.dispatch.activity.JobOfferActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.broadcast.activity.BroadcastedJobsActivity
import model.JobQueue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * D7 job offer: jobs the server offers come in with the queue refresh; the job view's Offers tab
 * lists them, earliest pickup first (an offer with no pickup time as ASAP), and each opens the
 * offer screen. Accepting one takes the job, which then heads the driver's queue; declining the
 * other returns it; both then leave the open offers.
 */
@RunWith(RobolectricTestRunner::class)
class JobOfferTest : SignedInDriverTest() {
    private fun nextOfferScreen(): JobOfferActivity {
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(JobOfferActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(JobOfferActivity::class.java, intent).setup().get()
    }

    @Test
    fun offersAreListedAndOneIsAcceptedTheOtherDeclined() {
        server.addVehicle(12, "12", "Car 12")
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        val id = server.addOffer("Airport", "Harbour Hotel")
        val pickup = 1893469680000L // a timed offer, 03:48 UTC: listed after the ASAP one
        val other = synchronized(server) { server.addOffer("Station", "Old Town").also { server.getJob(it).put("scheduled", pickup) } }
        app.driverManager.scheduleUpdate()
        val offers = app.openJobViewTab(BroadcastedJobsActivity::class.java)
        val open = offers.findViewById<ListView>(R.id.broadcast_list_view_incoming)!!
        await { open.adapter.count == 2 }
        assertEquals(2, open.childCount)
        // earlier pickup first: the offer with no pickup time reads ASAP and heads the timed one
        assertEquals(app.getString(R.string.time_asap) + "  Airport", open.getChildAt(0).findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals(TimeFormatter.formatDateTime(pickup) + "  Station", open.getChildAt(1).findViewById<TextView>(android.R.id.text1).text.toString())

        val first = nextOfferScreen()
        assertEquals("Airport", first.findViewById<TextView>(R.id.joboffer_pickup_text)!!.text.toString())
        first.tap(first.getString(R.string.Accept))
        await { app.driverManager.shiftState.entries.isNotEmpty() }
        assertEquals(0, server.getJob(id).optInt("flags"))
        assertEquals(id, (app.driverManager.shiftState.entries[0] as JobQueue.JobEntry).jobId)

        val second = nextOfferScreen()
        second.tap(second.getString(R.string.Reject_job))
        await { server.getJob(other) == null && open.adapter.count == 0 }
        assertEquals(0, open.adapter.count)
    }
}
