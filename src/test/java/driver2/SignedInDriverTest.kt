package driver2

import android.os.Looper
import com.cyridor.driver.app.DriverApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.api.ServerRegistry
import standin.dispatch.DispatchServerStandIn

/** A driver signed in to the dispatch stand-in through the app's own session manager, before each test. */
abstract class SignedInDriverTest {
    protected lateinit var server: DispatchServerStandIn
    protected lateinit var app: DriverApp

    @Before
    fun signIn() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()
        prepare(server)
        ServerRegistry.setServers(arrayOf(ServerRegistry.ServerEntry("http", server.host, ":" + server.port)))
        app = RuntimeEnvironment.getApplication() as DriverApp
        app.sessionManager.submitJobStatus("acme", "driver1", "secret")
        await { app.sessionManager.hasSession() }
        assertTrue(app.sessionManager.hasSession())
    }

    /** Sets what the server holds before the driver signs in (company settings, driver data). */
    protected open fun prepare(server: DispatchServerStandIn) {}

    @After
    fun stopServer() = server.stop()

    protected fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
