package driver2

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import com.cyridor.dispatch.activity.DispatchActivity
import json.JsonArray2
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * D19 dispatcher mode: the job view's dispatch tab starts dispatching (the server grants the
 * dispatcher role), the company's state is polled and its jobs waiting for a vehicle in the dispatcher's areas
 * (its user info's dpidx) are listed;
 * one is assigned to a vehicle typed in the dialog, or cancelled: either way it leaves the list.
 */
@RunWith(RobolectricTestRunner::class)
class DispatcherModeTest : SignedInDriverTest() {
    private lateinit var list: ListView

    /** Start on the dispatch tab, then a tap on the one waiting job: the assign dialog's vehicle field. */
    private fun assignDialogOfTheWaitingJob(): Pair<AlertDialog, EditText> {
        synchronized(server) {
            server.companyExtras.put("zones", JsonArray2("""[{"id":7,"name":"Harbour","boundary":[24900000,60100000,25000000,60100000,25000000,60200000,24900000,60200000]}]"""))
            server.driverData.put("dpidx", JsonArray2("[1]"))
            server.companyJobs.add(JsonObject2("""{"id":501,"dispatch_state":0,"dp_idx":1,"details":{"from_name":"Station"}}"""))
            server.companyJobs.add(JsonObject2("""{"id":502,"dispatch_state":1,"details":{"from_name":"Taken"}}"""))
            server.companyJobs.add(JsonObject2("""{"id":503,"dispatch_state":0,"dp_idx":2,"details":{"from_name":"Another area"}}"""))
        }
        val activity = app.openJobViewTab(DispatchActivity::class.java)
        activity.tap("Start")
        list = activity.window.decorView.findViewsOfType<ListView>().single()
        await { list.adapter.count == 1 }
        assertEquals(1, list.adapter.count)
        list.performItemClick(list, 0, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog to dialog.window!!.decorView.findViewsOfType<EditText>().single()
    }

    @Test
    fun waitingCompanyJobIsAssignedToTheTypedVehicle() {
        val (dialog, vehicle) = assignDialogOfTheWaitingJob()
        vehicle.setText("34")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { list.adapter.count == 0 }
        assertEquals(0, list.adapter.count)
        synchronized(server) {
            assertEquals(mapOf(501L to 34), server.assignments)
        }
    }

    @Test
    fun aCancelledCompanyJobIsGoneWithNoError() {
        val (dialog, _) = assignDialogOfTheWaitingJob()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        await { list.adapter.count == 0 }
        assertEquals(0, list.adapter.count)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aVehicleThatIsNotANumberAssignsNothing() {
        val (dialog, vehicle) = assignDialogOfTheWaitingJob()
        vehicle.setText("")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        synchronized(server) {
            assertTrue(server.assignments.isEmpty())
            assertTrue(server.requests.none { it.endsWith("/assignjob") })
        }
    }

    private fun allViews(v: android.view.View, out: MutableList<android.view.View> = mutableListOf()): List<android.view.View> {
        out.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) allViews(v.getChildAt(i), out)
        return out
    }

    private inline fun <reified T : android.view.View> android.view.View.findViewsOfType(): List<T> =
        allViews(this).filterIsInstance<T>()
}
