package driver2

import android.widget.ListView
import android.widget.Spinner
import com.cyridor.dispatch.activity.BusTimetableActivity
import com.cyridor.dispatch.x.R
import app.adapters.BusRunAdapter
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * D23 bus timetable: the timetable screen fetches the bus runs, lines and the selected run's
 * timetable from the server, names the line in the spinner and lists the run's stop times with
 * the bookings at each stop.
 */
@RunWith(RobolectricTestRunner::class)
class BusTimetableTest : SignedInDriverTest() {
    @Test
    fun theSelectedRunsStopTimesAndBookingsAreListed() {
        synchronized(server) {
            server.busReplies["busruns"] = JsonObject2("""{"selected":5,"runs":[{"line_id":9,
                "stops":[{"run_id":5,"run_number":2,"timetable_id":9}],
                "bookings":[{"line_id":9,"stop_seq":1,"run_number":2,"total":3}]}]}""")
            server.busReplies["buslines"] = JsonObject2("""{"lines":[{"id":9,"num":"9X","name":"Harbour","type":0}]}""")
            server.busReplies["bustimetable"] = JsonObject2("""{"timetable":{"line_id":9,"runs":[{"run_id":5,"times":[3600000,4200000,4800000]}]}}""")
        }
        val activity = Robolectric.buildActivity(BusTimetableActivity::class.java).setup().get()
        val runList = activity.findViewById<ListView>(R.id.view_select_br_runlist)
        val lines = activity.findViewById<Spinner>(R.id.act_select_busjob_line)
        // the screen asks again as the replies come in (runs, then lines, then the timetable)
        await { runList.adapter?.count == 3 }
        assertEquals("#9X Harbour", lines.selectedItem)
        assertEquals(3, runList.adapter.count)
        val rows = (0 until 3).map { (runList.adapter as BusRunAdapter).getItemAt(it) }
        assertNull(rows[0].item)
        assertNotNull(rows[1].item)
        assertEquals(3, rows[1].item.total)
        assertTrue(synchronized(server) { server.requests.any { it.endsWith("/bustimetable") } })
    }
}
