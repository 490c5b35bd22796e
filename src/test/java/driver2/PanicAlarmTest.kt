package driver2

import android.view.View
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * D12 panic alarm: on the job view of a driver in a shift, a long press on the shown alarm button
 * sends an active alarm to the server and the button turns on; a tap on it sends the cancellation
 * and the button turns off again.
 */
@RunWith(RobolectricTestRunner::class)
class PanicAlarmTest : SignedInDriverTest() {
    @Test
    fun longPressRaisesTheAlarmAndATapCancelsIt() {
        server.addVehicle(12, "12", "Car 12")
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        openMainMenu(app).tapMenuItem(R.string.Job_view)
        // Robolectric's tab host starts no tab activities: the first tab's activity is started as the tab would.
        val job = Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get()
        val on = job.findViewById<View>(R.id.view_alarm_on)
        val off = job.findViewById<View>(R.id.view_alarm_off)
        assertTrue(off.isShown && off.height > 0)
        assertEquals(job.getString(R.string.Alarm), (off as android.widget.Button).text.toString())

        off.performLongClick()
        val controller = app.alarmController
        await { controller.findActiveAlarm() != null && on.isShown }
        assertEquals(1, synchronized(server) { server.alarm }.optInt("state"))
        assertTrue(on.isShown && !off.isShown)

        on.performClick()
        await { synchronized(server) { server.alarm }.optInt("state") == 2 && off.isShown }
        assertEquals(2, synchronized(server) { server.alarm }.optInt("state"))
        assertNull(controller.findActiveAlarm())
        assertTrue(off.isShown && !on.isShown)
    }
}
