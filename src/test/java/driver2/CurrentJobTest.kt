package driver2

import android.view.View
import android.widget.TextView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.activity.JobViewTabActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * D6 current job: with a shift on and a job in the driver's queue, the menu's job view opens the
 * tab screen; its first tab, the current job, shows the job's pickup, and its on-board button
 * sends the new status to the server.
 */
@RunWith(RobolectricTestRunner::class)
class CurrentJobTest : SignedInDriverTest() {
    @Test
    fun theQueuedJobShowsOnTheCurrentJobTabAndOnBoardReachesTheServer() {
        server.addVehicle(12, "12", "Car 12")
        val jobs = app.driverManager
        jobs.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { jobs.driverState == 1 }
        val id = server.addJob("Main Street 1", "Central Station")
        jobs.scheduleUpdate()
        await { jobs.shiftState.entries.isNotEmpty() }

        val menu = openMainMenu(app)
        menu.tapMenuItem(R.string.Job_view)
        assertEquals(JobViewTabActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        // Robolectric's tab host starts no tab activities: the first tab's activity is started as the tab would.
        val current = Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get()
        val from = current.findViewById<TextView>(R.id.detail_from_tv)!!
        await { from.text.toString() == "Main Street 1" }
        assertEquals("Main Street 1", from.text.toString())

        current.findViewById<View>(R.id.pob_button)!!.performClick()
        await { server.getJob(id).optInt("status") == 3 }
        assertEquals(3, server.getJob(id).optInt("status"))
    }
}
