package driver2

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import com.cyridor.dispatch.activity.DispatchActivity
import com.cyridor.driver.app.DriverApp
import http.RequestClient
import json.JsonObject2
import net.ApiContext
import net.ResponseCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.api.ServerRegistry
import standin.dispatch.DispatchServerStandIn

/**
 * D19 dispatcher mode through DispatchActivity against the stand-in dispatch server: the company's
 * jobs waiting for a vehicle are listed, and one is assigned to a vehicle typed in the dialog.
 */
@RunWith(RobolectricTestRunner::class)
class DispatcherModeTest {
    private lateinit var server: DispatchServerStandIn

    @Before
    fun setUp() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()
        ServerRegistry.setServers(arrayOf(ServerRegistry.ServerEntry("http", server.host, ":" + server.port)))
        // sign in: the session cookie goes with the dispatch requests
        val done = mutableListOf<String>()
        val login = object : RequestClient(object : ApiContext {
            override fun onError(statusCode: Int) {}
            override fun onSuccess(statusCode: Int) {}
        }) {
            override fun getUrl() = "http://${server.host}:${server.port}/DispatchApp/user"
        }
        login.post("devicelogin", JsonObject2().put("company", "acme").put("user", "driver1").put("pwd", "secret"), object : ResponseCallback {
            override fun onResponse(requestName: String, tag: Any?, response: JsonObject2) { done.add("ok") }
            override fun onError(requestName: String, tag: Any?, statusCode: Int): Int { done.add("error"); return statusCode }
        }, null)
        await { done.isNotEmpty() }
        assertEquals(listOf("ok"), done)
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
    fun waitingCompanyJobIsAssignedToTheTypedVehicle() {
        synchronized(server) {
            server.companyJobs.add(JsonObject2("""{"id":501,"dispatch_state":0,"details":{"from_name":"Station"}}"""))
            server.companyJobs.add(JsonObject2("""{"id":502,"dispatch_state":1,"details":{"from_name":"Taken"}}"""))
        }
        val activity = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication() as DriverApp
        app.dispatchController.sendPollRequest()
        await { app.dispatchController.getJobsByType(0).isNotEmpty() }

        val list = activity.window.decorView.findViewsOfType<ListView>().single()
        await { list.adapter.count == 1 }
        assertEquals(1, list.adapter.count)

        // tapping the waiting job opens the assign dialog; a vehicle id assigns it
        list.performItemClick(list, 0, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val vehicle = dialog.findViewsOfType<EditText>().single()
        vehicle.setText("17")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { synchronized(server) { server.assignments.isNotEmpty() } }
        synchronized(server) {
            assertEquals(mapOf(501L to 17), server.assignments)
            assertTrue(server.requests.contains("/DispatchApp/dispatch/assignjob"))
        }
    }

    @Test
    fun aVehicleThatIsNotANumberAssignsNothing() {
        synchronized(server) {
            server.companyJobs.add(JsonObject2("""{"id":601,"dispatch_state":0,"details":{"from_name":"Harbour"}}"""))
        }
        val activity = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication() as DriverApp
        app.dispatchController.sendPollRequest()
        val list = activity.window.decorView.findViewsOfType<ListView>().single()
        await { list.adapter.count == 1 }
        list.performItemClick(list, 0, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewsOfType<EditText>().single().setText("")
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

    private inline fun <reified T : android.view.View> AlertDialog.findViewsOfType(): List<T> =
        window!!.decorView.findViewsOfType()
}
