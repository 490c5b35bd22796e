package driver2

import android.os.Looper
import com.cyridor.dispatch.activity.GoogleMap
import com.cyridor.dispatch.activity.JobViewTabActivity
import com.cyridor.dispatch.x.R
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import json.JsonObject2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTabHost
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * D6 map tab: the job view's map tab (`GoogleMap`, hosting `GoogleMapFragment`) marks the current
 * job's pickup. Play services (absent under Robolectric) are the two shadows below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JobMapTabTest.HostedMap::class, JobMapTabTest.ResourceIcons::class])
class JobMapTabTest : SignedInDriverTest() {
    @Test
    fun theMapTabMarksTheCurrentJobsPickup() {
        server.addVehicle(12, "12", "Car 12")
        val jobs = app.driverManager
        jobs.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { jobs.driverState == 1 }
        val id = server.addJob("Main Street 1", "Central Station")
        server.getJob(id).optObject("details").put("from", JsonObject2().put("lat", 59.33).put("lon", 18.06))
        jobs.scheduleUpdate()
        await { jobs.shiftState.entries.isNotEmpty() }

        val menu = openMainMenu(app)
        menu.tapMenuItem(R.string.Job_view)
        val tabs = Robolectric.buildActivity(JobViewTabActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val tab = Shadow.extract<ShadowTabHost>(tabs.tabHost).getSpecByTag("MAP")
        HostedMap.markers.clear()
        Robolectric.buildActivity(GoogleMap::class.java, Shadow.extract<ShadowTabHost.ShadowTabSpec>(tab).contentAsIntent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // the fragment asks for the map every 500 ms until it has it
        assertTrue(HostedMap.markers.any { it.position.latitude == 59.33 && it.position.longitude == 18.06 })
    }

    /** A map fragment hands over at once a map whose delegate keeps the markers added to it. */
    @Implements(SupportMapFragment::class)
    class HostedMap {
        @Implementation
        fun getMapAsync(callback: OnMapReadyCallback) =
            callback.onMapReady(com.google.android.gms.maps.GoogleMap(delegate(IGoogleMapDelegate::class.java)))

        companion object {
            val markers = mutableListOf<MarkerOptions>()
            private val zeros = mapOf(java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Float.TYPE to 0f)

            fun <T> delegate(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                if (method.name == "addMarker") markers.add(args[0] as MarkerOptions)
                if (method.returnType.isInterface) delegate(method.returnType) else zeros[method.returnType]
            })
        }
    }

    /** Marker icons stand for their resource. */
    @Implements(BitmapDescriptorFactory::class)
    class ResourceIcons {
        companion object {
            @JvmStatic
            @Implementation
            fun fromResource(id: Int) = BitmapDescriptor(ObjectWrapper.wrap(id))
        }
    }
}
