package driver2

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.MainActivity
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.dispatch.DispatchServerStandIn

/**
 * D5 shift: from the main menu, Start shift lists the server's vehicles; the driver picks one and starts the shift. The company
 * asks for an inspection first (and the menu warns while background location is missing): the server refuses the start without one, the inspection list opens, and once it is filed the
 * shift starts (driver state 1), the session card names the vehicle and the menu's Inspection list shows the filed answers;
 * End shift, confirmed, closes it (state 2).
 */
@RunWith(RobolectricTestRunner::class)
class ShiftStartEndTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
        server.companyInfo.put("inspections", JsonObject2("""{"pre":{"title":"Before the shift","items":[{"key":"tyres","label":"Tyres"}]}}"""))
    }

    private fun RecyclerView.firstRow() = findViewHolderForAdapterPosition(0)?.itemView as ViewGroup?

    private fun MainActivity.startShiftOnCar12() {
        tapMenuItem(R.string.Start_shift)
        await { findViewById<RecyclerView>(R.id.fragment_new_shift_recycler_view_vehicles)?.firstRow() != null }
        tap("#12, Car 12")
        findViewById<View>(R.id.fragment_new_shift_button_start_shift).performClick()
    }

    @Test
    fun aShiftStartsOnAVehiclePickedFromTheListAfterItsInspectionAndEnds() {
        val activity = openMainMenu(app)
        // Without background location the menu warns (and Start shift asks for it).
        activity.tapMenuItem(R.string.Start_shift)
        val warning = { activity.findViewById<TextView>(R.id.fragment_main_menu_item_warning_text_view_message)?.text.toString() }
        await { warning() == activity.getString(R.string.warning_reason_bgloc_permission) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        activity.startShiftOnCar12()
        val items = { activity.findViewById<RecyclerView>(R.id.inspection_rv_items) }
        await { items()?.firstRow() != null }
        (items().firstRow()!!.getChildAt(1) as EditText).setText("good")
        activity.findViewById<View>(R.id.inspection_button_submit).performClick()
        await { app.driverManager.driverState == 1 }
        assertEquals(12, synchronized(server) { server.shift }!!.optInt("vid"))
        val car = { activity.findViewById<TextView>(R.id.fragment_main_menu_item_session_text_view_car)?.text.toString() }
        await { car().startsWith("#12, Car 12") }
        assertEquals("#12, Car 12", car())

        activity.tapMenuItem(R.string.Inspection_list)
        await { items()?.firstRow() != null }
        assertEquals("good", (items().firstRow()!!.getChildAt(1) as EditText).text.toString())
        activity.onBackPressed()
        activity.tapMenuItem(R.string.End_shift)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { synchronized(server) { server.shift } == null }
        assertNull(synchronized(server) { server.shift })
        assertEquals(2, app.driverManager.driverState)
    }

    @Test
    fun aSuspendedDriverIsToldSoAndNoShiftStarts() {
        synchronized(server) { server.shiftBlock = JsonObject2().put("reason", 302) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val activity = openMainMenu(app)
        activity.startShiftOnCar12()
        val message = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString() }
        await { message() == activity.getString(R.string._shift_block_user_suspended) }
        assertEquals(activity.getString(R.string._shift_block_user_suspended), message())
        assertNull(synchronized(server) { server.shift })
    }
}
