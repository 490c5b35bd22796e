package driver2

import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.cyridor.dispatch.activity.BusTimetableActivity
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.x.R
import app.adapters.BusRunAdapter
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.dispatch.DispatchServerStandIn

/**
 * D23 bus runs, in a bus's shift (its scopes, cflg, hold the bus flag 2): the job view's timetable
 * tab fetches the bus runs, lines and the selected run's timetable, names each line with runs in
 * the spinner and lists the run's stop times with the bookings at each stop. A bus run queued for
 * the vehicle shows on the current job tab: its line, and at each stop the bookings boarding or
 * alighting there.
 */
@RunWith(RobolectricTestRunner::class)
class BusTimetableTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Bus 12")
        server.shiftStart.put("cflg", 3)
        server.busReplies["busruns"] = JsonObject2("""{"selected":5,"runs":[{"line_id":9,
            "stops":[{"run_id":5,"run_number":2,"timetable_id":9}],
            "bookings":[{"line_id":9,"stop_seq":1,"run_number":2,"total":3}]},{"line_id":4,"stops":[{"run_id":6,"timetable_id":4}]}]}""")
        server.busReplies["buslines"] = JsonObject2("""{"lines":[{"id":9,"num":"9X","name":"Harbour","type":0},{"id":4,"num":"4","name":"Airport","type":0}]}""")
        server.busReplies["bustimetable"] = JsonObject2("""{"timetable":{"line_id":9,"runs":[{"run_id":5,"times":[3600000,4200000,4800000]}]}}""")
        server.busReplies["busline"] = JsonObject2("""{"line":{"id":9,"name":"Harbour","stops":[{"id":1,"number":"H1","name":"Harbour"},{"id":2,"number":"S2","name":"Station"}]}}""")
        server.busReplies["busbookings"] = JsonObject2("""{"location":{"line_id":9,"stop_id":1,"stop_seq":1},
            "bookings":[{"id":77,"count":2,"place":{"name":"Harbour Hotel","number":"12"}}],
            "stops":[{"run_id":5,"seq":1,"in":[77]},{"run_id":5,"seq":2,"out":[77]}]}""")
    }

    private fun startShift() {
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
    }

    @Test
    fun theSelectedRunsStopTimesAndBookingsAreListed() {
        startShift()
        val activity = app.openJobViewTab(BusTimetableActivity::class.java)
        val runList = activity.findViewById<ListView>(R.id.view_select_br_runlist)
        val lines = activity.findViewById<Spinner>(R.id.act_select_busjob_line)
        // the screen asks again as the replies come in (runs, then lines, then the timetable)
        await { runList.adapter?.count == 3 && lines.adapter?.count == 2 }
        assertEquals(listOf("#9X Harbour", "#4 Airport"), (0 until lines.adapter.count).map { lines.adapter.getItem(it) })
        assertEquals(3, runList.adapter.count)
        val rows = (0 until 3).map { (runList.adapter as BusRunAdapter).getItemAt(it) }
        assertNull(rows[0].item)
        assertNotNull(rows[1].item)
        assertEquals(3, rows[1].item.total)
    }

    @Test
    fun aQueuedBusRunShowsItsStopsBookingsOnTheCurrentJobTab() {
        server.busRuns.add(5)
        startShift()
        val current = app.openJobViewTab(CurrentJobActivity::class.java)
        val changes = current.findViewById<ListView>(R.id.view_busrun_stopchange)
        await { current.findViewById<TextView>(R.id.view_busrun_linename).text == "Harbour" && changes.adapter.count == 1 }
        assertEquals("Harbour Hotel", changes.adapter.getView(0, null, changes).findViewById<TextView>(R.id.item_buschange_name).text.toString())
        current.tap(current.getString(R.string.Next)) // the next stop: the booking alights
        assertEquals(android.view.View.VISIBLE, changes.adapter.getView(0, null, changes).findViewById<TextView>(R.id.item_buschange_outcount).visibility)
    }
}
