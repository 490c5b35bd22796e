package driver2

import android.os.Looper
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
 * D5 shift: starting a shift on a vehicle (as NewShiftFragment does) opens it on the server and the
 * driver becomes on duty (state 1); ending it (as the main menu does) closes it and the driver is
 * off duty again (state 2).
 */
@RunWith(RobolectricTestRunner::class)
class ShiftStartEndTest {
    private lateinit var server: DispatchServerStandIn
    private lateinit var app: DriverApp

    @Before
    fun setUp() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").addVehicle(12, "12", "Car 12").start()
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
    fun aShiftStartsOnTheVehicleAndEnds() {
        val jobs = app.driverManager
        jobs.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { jobs.driverState == 1 }
        assertEquals(1, jobs.driverState)
        assertEquals(12, synchronized(server) { server.shift }!!.optInt("vid"))

        jobs.reset()
        await { synchronized(server) { server.shift } == null }
        assertNull(synchronized(server) { server.shift })
        assertEquals(2, jobs.driverState)
    }
}
