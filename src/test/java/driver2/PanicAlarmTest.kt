package driver2

import android.os.Looper
import android.view.View
import com.cyridor.dispatch.view.AlarmButtonView
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.api.ServerRegistry
import standin.dispatch.DispatchServerStandIn

/**
 * D12 panic alarm: a long press on the alarm button sends an active alarm to the server and the
 * button turns on; a tap on it sends the cancellation and the button turns off again.
 */
@RunWith(RobolectricTestRunner::class)
class PanicAlarmTest {
    private lateinit var server: DispatchServerStandIn
    private lateinit var app: DriverApp

    @Before
    fun setUp() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()
        ServerRegistry.setServers(arrayOf(ServerRegistry.ServerEntry("http", server.host, ":" + server.port)))
        app = RuntimeEnvironment.getApplication() as DriverApp
        app.sessionManager.submitJobStatus("acme", "driver1", "secret")
        await { app.sessionManager.hasSession() }
        assertTrue(app.sessionManager.hasSession())
    }

    @After
    fun tearDown() = server.stop()

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun longPressRaisesTheAlarmAndATapCancelsIt() {
        val button = AlarmButtonView(app, null)
        val controller = app.alarmController
        button.bind(controller)
        val on = button.findViewById<View>(R.id.view_alarm_on)
        val off = button.findViewById<View>(R.id.view_alarm_off)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.VISIBLE, off.visibility)

        off.performLongClick()
        await { controller.findActiveAlarm() != null }
        assertEquals(1, synchronized(server) { server.alarm }.optInt("state"))
        assertEquals(View.VISIBLE, on.visibility)
        assertEquals(View.GONE, off.visibility)

        on.performClick()
        await { synchronized(server) { server.alarm }.optInt("state") == 2 && off.visibility == View.VISIBLE }
        assertEquals(2, synchronized(server) { server.alarm }.optInt("state"))
        assertNull(controller.findActiveAlarm())
        assertEquals(View.VISIBLE, off.visibility)
        assertEquals(View.GONE, on.visibility)
    }
}
