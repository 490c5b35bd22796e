package driver2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cyridor.common.data.geo.Location
import com.cyridor.common.data.job.JobFinish
import com.cyridor.common.data.job.fare.Fare
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.PassengerRatingActivity
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * D13 rating a passenger: a job the driver finishes is offered for rating over the screen in
 * front (the main menu); the rating screen shows the job's passenger, four stars and a comment go
 * to the server, and the screen closes on its answer.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerRatingTest : SignedInDriverTest() {
    @Test
    fun aFinishedJobIsOfferedAndRatedWithFourStarsAndAComment() {
        val id = synchronized(server) { server.addJob("Airport", "Station").also { server.getJob(it).put("passenger", JsonObject2().put("name", "Ann Smith")) } }
        app.driverManager.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null }
        val menu = openMainMenu(app)
        // the cashier's last step reports the finish
        app.driverManager.finishJob(JobFinish().apply { job_id = id; fare = Fare(); location = Location() }, null)
        val offered = app.getString(R.string._alert_pending_rating_message)
        fun offer() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == offered } as AlertDialog?
        await { offer() != null }
        offer()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        shadowOf(android.os.Looper.getMainLooper()).idle()
        val offer = generateSequence { shadowOf(menu).nextStartedActivity }.first { it.component?.className == PassengerRatingActivity::class.java.name }
        val activity = Robolectric.buildActivity(PassengerRatingActivity::class.java, offer).setup().get()
        assertEquals("Ann Smith", activity.findViewById<TextView>(R.id.fragment_passenger_rating_passenger_name).text.toString())
        activity.findViewById<android.view.View>(R.id.fragment_passenger_rating_star_3).performClick()
        activity.findViewById<EditText>(R.id.fragment_passenger_rating_comment).setText("friendly")
        activity.tap(app.getString(R.string.Send))

        await { synchronized(server) { server.ratings.isNotEmpty() } && activity.isFinishing }
        val sent = synchronized(server) { server.ratings.single() }.optJSONObject("passenger_job_rating")!!
        assertEquals(id, sent.optLong("job_id"))
        assertEquals(4, sent.optInt("rating"))
        assertEquals("friendly", sent.optString("comment"))
        assertTrue(activity.isFinishing)
        assertTrue(app.pendingRatingManager.pendingRatings.isEmpty())
    }

    @Test
    fun leavingTheRatingScreenBeforeTheServerAnswersStillSendsTheRating() {
        val id = synchronized(server) { server.addJob("Airport", "Station").also { server.getJob(it).put("passenger", JsonObject2().put("name", "Ann Smith")) } }
        app.driverManager.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null }
        val menu = openMainMenu(app)
        app.driverManager.finishJob(JobFinish().apply { job_id = id; fare = Fare(); location = Location() }, null)
        val offered = app.getString(R.string._alert_pending_rating_message)
        fun offer() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == offered } as AlertDialog?
        await { offer() != null }
        offer()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        shadowOf(android.os.Looper.getMainLooper()).idle()
        val offer = generateSequence { shadowOf(menu).nextStartedActivity }.first { it.component?.className == PassengerRatingActivity::class.java.name }
        val screen = Robolectric.buildActivity(PassengerRatingActivity::class.java, offer).setup()
        screen.get().findViewById<android.view.View>(R.id.fragment_passenger_rating_star_4).performClick()
        screen.get().tap(app.getString(R.string.Send))
        // The driver backs out of the screen while the rating is on its way.
        screen.get().onBackPressed()
        screen.pause().stop().destroy()

        await { synchronized(server) { server.ratings.isNotEmpty() } && app.pendingRatingManager.pendingRatings.isEmpty() }
        assertEquals(5, synchronized(server) { server.ratings.single() }.optJSONObject("passenger_job_rating")!!.optInt("rating"))
        assertTrue(app.pendingRatingManager.pendingRatings.isEmpty())
    }
}
