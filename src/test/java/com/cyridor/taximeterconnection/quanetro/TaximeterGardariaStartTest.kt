package com.cyridor.taximeterconnection.quanetro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.location.Location
import android.location.LocationListener
import android.preference.ListPreference
import app.meter.Command
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import driver2.SignedInDriverTest
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import printer.bluetooth.ConnectionState
import rentenex.AbstractQuanetro.QuanetroType
import java.util.UUID

/**
 * The Gardaria F from the start: chosen on the settings screen, it runs the shift's meter session. Its
 * Gardaria session (the one that empties the meter's shifts to the shift API, T5) opens the meter's Bluetooth
 * link and asks for the meter's general information (RG), the first request of the session; it stays connecting until
 * the meter answers (the answers' records have no wire layout yet: see the README).
 */
@RunWith(RobolectricTestRunner::class)
class TaximeterGardariaStartTest : SignedInDriverTest() {
    @Test
    fun theChosenGardariaFRunsTheShiftsMeterSessionAndOpensTheMetersLink() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:0C:BF:00:0F:00")    // the one the app looks up
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink

        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        (settings.findPreference(settings.getString(R.string.pref_main_key_quanetro)) as ListPreference).value = "gardaria_f"
        @Suppress("DEPRECATION")
        (settings.findPreference(settings.getString(R.string.pref_main_key_quanetro_device_address)) as ListPreference).value = device.address
        (app.locationService as LocationListener).onLocationChanged(Location("gps"))
        synchronized(server) {
            server.addVehicle(12, "12", "Car 12")
            server.shiftStart.merge(JsonObject2("""{"payment_options":{"currency":"EUR"},"app_config":{"quanetro":{"tariff_options":{"amount_unit":1}}}}"""))
        }
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.sipCallManager.meterDevice != null }
        val meter = app.sipCallManager.meterDevice as GardariaF
        assertEquals(QuanetroType.GARDARIA_F, app.jobSource.quanetro!!.type)
        assertTrue(meter.supportedCommands.any { it.type == Command.CommandType.EMPTY_SHIFTS })

        val sent = StringBuilder()
        val request = Regex("\u0002[0-9A-F]{8}5247")    // STX, source and destination, "RG"
        await { while (link.available() > 0) sent.append(link.read().toChar()); request.containsMatchIn(sent) }
        assertTrue(request.containsMatchIn(sent))
        assertEquals(ConnectionState.STATE_CONNECTING, meter.state)    // until the meter answers
    }
}
