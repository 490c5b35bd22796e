package driver2

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.PassengerChoiceListActivity
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * D11 call a passenger: choosing a passenger of the job (the job view's passenger list) dials the
 * number when the session has no SIP phone, and the list closes.
 */
@RunWith(RobolectricTestRunner::class)
class CallPassengerTest : SignedInDriverTest() {
    @Test
    fun choosingAPassengerDialsTheNumber() {
        val id = synchronized(server) {
            val id = server.addJob("Airport", "Station")
            server.getJob(id).put("extras", JsonObject2("""{"clients":[{"name":"Ann","phone":"+358401112222"}]}"""))
            id
        }
        app.driverManager.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null }

        val intent = Intent(app, PassengerChoiceListActivity::class.java).putExtra("job_id", id)
        val list = Robolectric.buildActivity(PassengerChoiceListActivity::class.java, intent).setup().get()
        await { list.findViewById<TextView>(R.id.nameText) != null }
        assertEquals("Ann", list.findViewById<TextView>(R.id.nameText).text.toString())
        list.findViewById<View>(R.id.card).performClick()
        await { list.isFinishing }

        val dial = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+358401112222", dial.dataString)
    }
}
