package app.quanetro

import android.app.Dialog
import android.location.Location
import android.location.LocationListener
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.widget.TextView
import app.jobs.JobController
import androidx.recyclerview.widget.RecyclerView
import com.cyridor.common.quanetro.core.CoreMeterState.Mode
import com.cyridor.dispatch.activity.JobViewTabActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.quanetro.activity.QuanetroActivity
import com.cyridor.driver.app.quanetro.activity.ExtendedQuanetroActivity
import com.cyridor.dispatch.activity.CurrentJobActivity
import android.view.View
import driver2.openMainMenu
import driver2.tap
import driver2.tapMenuItem
import standin.dispatch.DispatchServerStandIn
import org.junit.Rule
import org.junit.rules.TestName
import driver2.SignedInDriverTest
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTabHost
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.Shadows.shadowOf
import rentenex.InAppQuanetro

/**
 * T1 and T2 from the start: a shift whose company settings turn the in-app meter on, a job that the
 * driver picks up, the job view's taximeter tab, the tariff choice and the spoken fare.
 */
@RunWith(RobolectricTestRunner::class)
class TaximeterJobViewTest : SignedInDriverTest() {
    @get:Rule val test = TestName()

    /** Car 12 (no plate), and the company's new meter screen for the test of that screen. */
    override fun prepare(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
        if (test.methodName.startsWith("theNewMeterScreen")) server.companyInfo.put("new_meter_ui", true)
    }
    private fun startShift(forceTariff: Boolean): Long {
        val job = synchronized(server) {
            server.shiftStart.merge(JsonObject2("""{"payment_options":{"currency":"EUR"},"app_config":{"quanetro":{
                "mode":"in_app_gps","options":{"force_tariff":$forceTariff},"tariff_options":{"amount_unit":1,
                "schedules":{"stack":[{"description":{"id":1,"name":"Day"}}]},
                "tariffs":[{"category_id":0,"name":"City","entries":[{"schedule_id":1,"model":{
                  "formula":{"mInitialPrice":3.5,"mInitialDistance":1000,"mMinimumPrice":7.5,"mFreeTraffic":10,
                    "mDistanceRates":[{"mRate":1.2,"mPerDistance":200}],"mTimeRate":{"mRate":0.6,"mPerTime":60}},
                  "wait_formula":{"mUnitPrice":0.5,"mUnitLength":60}}}]}]}}}}"""))
            server.addJob("Main Street 1", "").also { server.getJob(it).put("status", 2) }
        }
        // the shift started from the menu's vehicle list
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val menu = openMainMenu(app)
        menu.tapMenuItem(R.string.Start_shift)
        await { menu.findViewById<RecyclerView>(R.id.fragment_new_shift_recycler_view_vehicles)?.findViewHolderForAdapterPosition(0) != null }
        menu.tap("#12, Car 12")
        menu.findViewById<View>(R.id.fragment_new_shift_button_start_shift).performClick()
        await { app.driverManager.activeJob != null && meter()?.hasTrip() == true }
        return job
    }

    /** The job view (as the main menu opens it) and the screen its taximeter tab holds. */
    private fun openTaximeterTab(screen: Class<out QuanetroActivity> = QuanetroActivity::class.java): Pair<JobViewTabActivity, QuanetroActivity> {
        val tabs = Robolectric.buildActivity(JobViewTabActivity::class.java).setup().get()
        val tab = Shadow.extract<ShadowTabHost>(tabs.tabHost).getSpecByTag("QUANETRO")
        val intent = Shadow.extract<ShadowTabHost.ShadowTabSpec>(tab).contentAsIntent
        assertEquals(screen.name, intent.component!!.className)
        return tabs to Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun meter() = app.jobSource.quanetro as InAppQuanetro?

    @Test
    fun pickingUpStartsTheMeterInTheTaximeterTabAndClearStopsIt() {
        val job = startShift(true)
        val (tabs, screen) = openTaximeterTab()
        assertEquals(Mode.wait, meter()!!.trip.mode)

        app.driverManager.changeJobStatus(job, 3, JobController.ChangeSource.MANUAL)
        val fare = screen.findViewById<TextView>(R.id.activity_quanetro_text_view_fare)
        await { tabs.tabHost.currentTabTag == "QUANETRO" && fare.text.toString() == "3.50" }
        assertEquals("QUANETRO", tabs.tabHost.currentTabTag)
        assertEquals(Mode.run, meter()!!.trip.mode)
        assertEquals("3.50", fare.text.toString())    // the start price, on the meter's next tick
        assertEquals("City", screen.findViewById<TextView>(R.id.activity_quanetro_text_view_tariff_name).text.toString())

        // the route trace: positions reported with the passenger on board are recorded for the job
        val gps = app.locationService as LocationListener
        for (i in 0..1) gps.onLocationChanged(Location("gps").apply { latitude = 59.33 + i * 0.001; longitude = 18.06; time = 1_700_000_000_000L + i * 10_000 })
        assertEquals(job, app.routeTracker.lastSegmentId)
        assertTrue(app.routeTracker.currentSegment.pts.length > 4)

        // the first button of the job's meter row is clear: the meter stops and starts again from zero
        val buttons = screen.findViewById<RecyclerView>(R.id.controls)
        buttons.measure(0, 0); buttons.layout(0, 0, 1000, 1000)
        buttons.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        await { meter()!!.trip.mode == Mode.stop }
        assertEquals(Mode.stop, meter()!!.trip.mode)
        assertEquals(0.0, meter()!!.trip.runDistanceKm, 0.0)
        assertEquals("", app.routeTracker.currentSegment.pts)    // clear drops the trace
    }

    /** T1 on the company's new meter screen: picked up on the current job tab, its own Pause, Wait and Stop buttons drive the meter. */
    @Test
    fun theNewMeterScreenRunsATripWithItsPauseWaitAndStopButtons() {
        startShift(true)
        val (_, screen) = openTaximeterTab(ExtendedQuanetroActivity::class.java)
        Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get().findViewById<View>(R.id.pob_button).performClick()
        val fare = screen.findViewById<TextView>(R.id.activity_quanetro_text_view_fare)
        val status = screen.findViewById<TextView>(R.id.activity_quanetro_status_text_view_status)
        await { meter()!!.trip.mode == Mode.run && fare.text.toString() == "3.50" }
        assertEquals(screen.getString(R.string.Standing_still), status.text.toString())    // no GPS movement
        for ((button, mode, shown) in listOf(Triple(R.string.Pause, Mode.pause, R.string.Paused), Triple(R.string.Wait, Mode.wait, R.string.Waiting), Triple(R.string.Stop, Mode.stop, R.string.Stopped))) {
            screen.tap(screen.getString(button))
            await { meter()!!.trip.mode == mode && status.text.toString() == screen.getString(shown) }
            assertEquals(screen.getString(shown), status.text.toString())
        }
        assertEquals("3.50", fare.text.toString())
    }

    @Test
    fun withoutAForcedTariffTheDriverChoosesOneAndTheMeterRuns() {
        val job = startShift(false)
        openTaximeterTab()
        app.driverManager.changeJobStatus(job, 3, JobController.ChangeSource.MANUAL)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(meter()!!.tariff)

        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<RecyclerView>(R.id.tariffRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dialog.findViewById<TextView>(R.id.okButton).performClick()
        await { meter()!!.isTripActive && meter()!!.trip.mode == Mode.run }
        assertEquals("City", meter()!!.trip.tariffName)
        assertEquals(Mode.run, meter()!!.trip.mode)
    }

    @Test
    fun withTheFareAnnouncerOnTheStartedMeterSpeaksItsFare() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_main_key_fare_announcer), true).commit()
        val job = startShift(true)
        app.driverManager.changeJobStatus(job, 3, JobController.ChangeSource.MANUAL)
        await { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)    // the speech engine is ready
        val spoken = { tts.lastSynthesizeToFileText }
        await { spoken() != null }
        assertTrue(spoken()!!.endsWith("Trip started. Fare 7 ${app.getString(R.string.Point)} 5 0 EUR"))    // the minimum fare
    }
}
