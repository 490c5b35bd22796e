package driver2

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.PassengerRatingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * D13 rating a passenger: PassengerRatingActivity shows the job's passenger; four stars and a
 * comment go to the server, and the screen closes on its answer.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerRatingTest : SignedInDriverTest() {
    @Test
    fun fourStarsAndACommentAreSentAndTheScreenCloses() {
        val intent = Intent(app, PassengerRatingActivity::class.java)
            .putExtra("job", """{"id":4711,"passenger":{"name":"Ann Smith"}}""")
        val activity = Robolectric.buildActivity(PassengerRatingActivity::class.java, intent).setup().get()
        assertEquals("Ann Smith", activity.findViewById<TextView>(R.id.fragment_passenger_rating_passenger_name).text.toString())

        activity.findViewById<ImageView>(R.id.fragment_passenger_rating_star_3).performClick()
        activity.findViewById<EditText>(R.id.fragment_passenger_rating_comment).setText("friendly")
        activity.findViewById<Button>(R.id.fragment_passenger_rating_submit_comment).performClick()

        await { synchronized(server) { server.ratings.isNotEmpty() } && activity.isFinishing }
        val sent = synchronized(server) { server.ratings.single() }.optJSONObject("passenger_job_rating")!!
        assertEquals(4711L, sent.optLong("job_id"))
        assertEquals(4, sent.optInt("rating"))
        assertEquals("friendly", sent.optString("comment"))
        assertTrue(activity.isFinishing)
    }
}
