package driver2

import android.widget.ListView
import android.widget.TextView
import com.cyridor.dispatch.activity.JobQueueActivity
import com.cyridor.dispatch.activity.MyJobInfoActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * D8 job queue: the queue screen (as the job view's queue tab opens it) lists the driver's queued
 * job, and a tap on it opens that job's info with its pickup.
 */
@RunWith(RobolectricTestRunner::class)
class JobQueueInfoTest : SignedInDriverTest() {
    @Test
    fun theQueuedJobIsListedAndATapShowsItsInfo() {
        val id = server.addJob("Harbour Road 5", "Old Town")
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }

        val queue = Robolectric.buildActivity(JobQueueActivity::class.java).setup().get()
        val list = queue.findViewById<ListView>(R.id.jobqueue_listview)!!
        assertEquals(1, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val intent = shadowOf(queue).nextStartedActivity
        assertEquals(id, intent.getLongExtra("jobid", 0))

        val info = Robolectric.buildActivity(MyJobInfoActivity::class.java, intent).setup().get()
        assertEquals("Harbour Road 5", info.findViewById<TextView>(R.id.detail_from_tv)!!.text.toString())
    }
}
