package driver2

import android.os.Looper
import android.widget.TextView
import com.cyridor.dispatch.activity.JobOfferActivity
import com.cyridor.dispatch.x.R
import model.JobQueue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * D7 job offer: a job the server offers comes in with the queue refresh and opens the offer
 * screen; accepting it there takes the job, which then heads the driver's queue.
 */
@RunWith(RobolectricTestRunner::class)
class JobOfferTest : SignedInDriverTest() {
    @Test
    fun anOfferedJobOpensTheOfferScreenAndAcceptingTakesIt() {
        val id = server.addOffer("Airport", "Harbour Hotel")
        app.driverManager.scheduleUpdate()
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(JobOfferActivity::class.java.name, intent.component!!.className)

        val offer = Robolectric.buildActivity(JobOfferActivity::class.java, intent).setup().get()
        assertEquals("Airport", offer.findViewById<TextView>(R.id.joboffer_pickup_text)!!.text.toString())
        offer.findViewById<TextView>(R.id.joboffer_accept_button)!!.performClick()
        val queue = { app.driverManager.shiftState.entries }
        await { queue().isNotEmpty() }
        assertEquals(0, server.getJob(id).optInt("flags"))
        assertEquals(id, (queue()[0] as JobQueue.JobEntry).jobId)
    }
}
