package driver2

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cyridor.dispatch.activity.CreateDispatchJobActivity
import com.cyridor.dispatch.activity.DispatchActivity
import com.cyridor.dispatch.x.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.dispatch.DispatchServerStandIn
import standin.maps.MapsProxyStandIn

/**
 * D9 book a dispatch job: the job view's dispatch tab opens the booking form (the company lets its
 * drivers add jobs); pickup and destination are found by the places search (maps proxy stand-in),
 * and the booking goes to the server with its destination.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConnectingGoogleApiClient::class, WorkerThreadFilter::class])
class BookDispatchJobTest : SignedInDriverTest() {
    private val maps = MapsProxyStandIn().addPlace("p1", "Harbour Road 5, Helsinki", 60.16, 24.95)
        .addPlace("p2", "Airport Terminal 2, Vantaa", 60.32, 24.96).start()

    override fun prepare(server: DispatchServerStandIn) {
        server.companyInfo.put("driveraddjob", 1).put("maps_proxy_server", maps.url)
    }

    @After
    fun stopMaps() = maps.stop()

    @Test
    fun aJobBookedFromTheDispatchTabIsSentWithItsDestination() {
        val dispatch = Robolectric.buildActivity(DispatchActivity::class.java).setup().get()
        val root = dispatch.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until root.childCount).map(root::getChildAt).first { it is Button && it.text == "New job" }.performClick()
        val book = Robolectric.buildActivity(CreateDispatchJobActivity::class.java, shadowOf(dispatch).nextStartedActivity).setup().get()
        book.findViewById<View>(R.id.act_cj_from_btn)!!.performClick()
        searchPlace(book, "Harbour")
        book.findViewById<View>(R.id.act_cj_to_btn)!!.performClick()
        searchPlace(book, "Airport")
        book.findViewById<View>(R.id.act_createjob_ok)!!.performClick()
        await { server.companyJobs.isNotEmpty() }

        val details = server.companyJobs[0].getJSONObject("details")
        assertEquals("Harbour Road 5, Helsinki", details.getString("from_name"))
        assertEquals("Airport Terminal 2, Vantaa", details.getString("to_name"))
        assertEquals(60.32, details.getJSONObject("to").getDouble("lat"), 1e-6)
    }
}
