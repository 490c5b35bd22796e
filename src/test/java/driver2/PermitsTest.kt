package driver2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.app.fragment.PermitsFragment
import json.JsonObject2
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
import server.api.ServerRegistry
import standin.dispatch.DispatchServerStandIn

/**
 * D22 permits: the permits screen lists the driver's permits from the server (a rejected one
 * marked "!") and its upload button asks for an image or PDF document.
 */
@RunWith(RobolectricTestRunner::class)
class PermitsTest {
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
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    @Test
    fun permitsAreListedAndUploadAsksForADocument() {
        synchronized(server) {
            server.permits.add(JsonObject2("""{"usage_id":3,"name":"Taxi licence","status":2}"""))
            server.permits.add(JsonObject2("""{"usage_id":4,"name":"Insurance","status":0}"""))
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, PermitsFragment.newInstance()).commitNow()
        val root = activity.findViewById<View>(android.R.id.content)
        await { views(root).filterIsInstance<Button>().size == 2 }

        val names = views(root).filter { it is TextView && it !is Button }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Taxi licence !", "Insurance"), names)

        views(root).filterIsInstance<Button>().first().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals(listOf("image/*", "application/pdf"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    }
}
