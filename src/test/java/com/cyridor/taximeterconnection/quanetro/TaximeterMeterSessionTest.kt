package com.cyridor.taximeterconnection.quanetro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.location.Location
import android.location.LocationListener
import android.os.Looper
import android.preference.ListPreference
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.driver.payment.CashierPaymentActivity
import app.meter.MeterMessage
import app.meter.MeterStatus
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService
import driver2.SignedInDriverTest
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rentenex.AbstractQuanetro.QuanetroType
import standin.bluetooth.Am32MeterStandIn
import standin.bluetooth.CentrodyneMeterStandIn
import standin.bluetooth.GardariaMeterStandIn
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * T3 from the start: the meter type and device chosen on the settings screen make the shift's meter
 * session run on the Bluetooth meter (AM32, Centrodyne S600, Gardaria F); hiring on the meter starts a street job on the
 * dispatch server, vacating it completes the job into the cashier with the meter's fare.
 */
@RunWith(RobolectricTestRunner::class)
class TaximeterMeterSessionTest : SignedInDriverTest() {
    @Test
    fun theChosenAm32RunsAStreetJobToTheCashier() = hireAndVacate("autometrics_am32", QuanetroType.AM32) { fromApp, toApp ->
        val meter = Am32MeterStandIn(fromApp, toApp)
        Pair({ meter.hire(1, 10, 1250) }, { meter.vacate(1, 1250) })
    }

    @Test
    fun theChosenCentrodyneRunsAStreetJobToTheCashier() = hireAndVacate("centrodyne_s600", QuanetroType.CENTRODYNE_S600) { fromApp, toApp ->
        val meter = CentrodyneMeterStandIn(fromApp, toApp)
        Pair({ meter.hire(1250, 10, 0) }, { meter.vacate() })
    }

    /** The Gardaria F: the driver opens the meter's shift on its keys before the hire. */
    @Test
    fun theChosenGardariaRunsAStreetJobToTheCashier() = hireAndVacate("gardaria_f", QuanetroType.GARDARIA_F) { fromApp, toApp ->
        val meter = GardariaMeterStandIn("ABC123", mutableMapOf(), fromApp, toApp)
        Pair({
            meter.openShift()
            await { app.sipCallManager.meterDevice!!.status.status == MeterStatus.MeterState.VACANT }
            meter.hire(1250)
        }, { meter.vacate() })
    }

    /** Settings -> the meter on its stand-in (hire and vacate its keys), the shift started, then hire, pick-up, vacate. */
    private fun hireAndVacate(type: String, expected: QuanetroType,
                              meterOn: (java.io.InputStream, java.io.OutputStream) -> Pair<() -> Unit, () -> Unit>) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:0C:BF:00:32:00")    // the one the app looks up
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val service = Robolectric.setupService(MeterBluetoothService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MeterBluetoothService::class.java), service.onBind(null))
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val (hire, vacate) = meterOn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)

        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        (settings.findPreference(settings.getString(R.string.pref_main_key_quanetro)) as ListPreference).value = type
        @Suppress("DEPRECATION")
        (settings.findPreference(settings.getString(R.string.pref_main_key_quanetro_device_address)) as ListPreference).value = device.address
        (app.locationService as LocationListener).onLocationChanged(Location("gps"))

        synchronized(server) {
            server.addVehicle(12, "12", "Car 12")
            server.shiftStart.merge(JsonObject2("""{"payment_options":{"currency":"EUR"},"app_config":{"quanetro":{"tariff_options":{"amount_unit":1}}}}"""))
        }
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.sipCallManager.meterDevice != null }
        val statuses = CopyOnWriteArrayList<MeterMessage>()
        app.sipCallManager.meterDevice!!.addListener { statuses.add(it) }
        // the meter's own timing (the S600 asks for its statistics 50 ms after connecting) runs on
        await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            statuses.any { it.type == MeterMessage.MessageType.METER_STATUS } && app.jobSource.quanetro!!.isEnabled
        }
        assertEquals(expected, app.jobSource.quanetro!!.type)
        assertTrue(app.jobSource.quanetro!!.isEnabled)

        hire()
        await { app.driverManager.activeJob != null }
        assertTrue(app.driverManager.activeJob!!.id > 0)
        assertEquals(1, synchronized(server) { server.requests.count { it.endsWith("/hailedjob") } })

        // with the passenger on board (the current job tab's pick-up), vacating the meter completes the job into the
        // cashier, which shows the meter's fare (12.50)
        val job = app.driverManager.activeJob!!
        Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get().findViewById<View>(R.id.pob_button).performClick()
        await { app.driverManager.activeJob?.status?.code == 3 }
        vacate()
        await { app.cashierPaymentManager.getSession(job.id) != null }
        val cashier = Robolectric.buildActivity(CashierPaymentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(cashier.shows("12.50"))
        app.sipCallManager.device.disconnect()
    }
}

/** Whether a shown text of the screen holds [text]. */
fun android.app.Activity.shows(text: String): Boolean {
    fun find(v: View): Boolean = (v is TextView && v.isShown && v.text.contains(text)) ||
        (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
    return find(window.decorView)
}
