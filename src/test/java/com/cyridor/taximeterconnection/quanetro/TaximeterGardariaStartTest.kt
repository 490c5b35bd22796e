package com.cyridor.taximeterconnection.quanetro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.location.Location
import android.location.LocationListener
import android.preference.ListPreference
import app.meter.Command
import app.meter.MeterMessage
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
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import com.cyridor.driver.app.ServerSettingsStore
import gardaria.messages.CrcCalculatorFactory
import standin.bluetooth.GardariaMeterStandIn
import standin.server.MeterShiftApiStandIn

/**
 * The Gardaria F from the start (T5): chosen on the settings screen, it runs the shift's meter session. Its
 * Gardaria session opens the meter's Bluetooth link, asks for the meter's general information (RG) and is connected
 * once the meter answers; with no shift open on the meter (off duty), the app's meter session empties the meter's
 * stored shifts: it reads the stored shift and uploads it to the shift API (the server setting meter_shift_server).
 */
@RunWith(RobolectricTestRunner::class)
class TaximeterGardariaStartTest : SignedInDriverTest() {
    private val messages = CopyOnWriteArrayList<MeterMessage>()

    @Test
    fun theChosenGardariaFConnectsAndUploadsTheMetersShifts() {
        val shiftApi = MeterShiftApiStandIn("client-token")    // the custom environment's key
        connectedGardaria(shiftApi)
        await { shiftApi.shifts().isNotEmpty() }
        val shift = shiftApi.shifts().single()
        assertEquals("SVM05", shift.getString("quanetroType"))
        assertEquals("Gardaria", shift.getString("quanetroBrand"))
        assertTrue(Base64.getDecoder().decode(shift.getString("shiftData").replace("\r\n", "")).contentEquals(record))
        await { messages.any { it.type == MeterMessage.MessageType.COMMAND_SUCCESS } }
        shiftApi.stop()
    }

    /** A refused upload (another API key) is not tried again and reaches the meter's listeners as an error, not as done. */
    @Test
    fun aRefusedUploadIsReportedAsAnError() {
        val shiftApi = MeterShiftApiStandIn("other-key")
        connectedGardaria(shiftApi)
        await { messages.any { it.type == MeterMessage.MessageType.ERROR || it.type == MeterMessage.MessageType.COMMAND_SUCCESS } }
        assertEquals(listOf(MeterMessage.MessageType.ERROR), messages.map { it.type }.filter { it == MeterMessage.MessageType.ERROR || it == MeterMessage.MessageType.COMMAND_SUCCESS })
        assertTrue(shiftApi.shifts().isEmpty())
        assertEquals(1, shiftApi.requests())
        shiftApi.stop()
    }

    private val record = ByteArray(547) { (it * 3).toByte() }.also { "SVM05".toByteArray().copyInto(it) }

    /** Settings -> the Gardaria F on the meter stand-in, holding one stored shift, connected for the shift. */
    private fun connectedGardaria(shiftApi: MeterShiftApiStandIn): GardariaF {
        app.applyServerSettings(ServerSettingsStore.getSettings(app).apply { meter_shift_server = shiftApi.baseUrl() })
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:0C:BF:00:0F:00")    // the one the app looks up
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        val crc = CrcCalculatorFactory.create().calculate(record, 0, 545).toInt()
        record[545] = crc.toByte()
        record[546] = (crc shr 8).toByte()
        val shifts = mutableMapOf(2 to record)
        val meterStandIn = GardariaMeterStandIn("ABC123", shifts, socket.outputStreamSink, socket.inputStreamFeeder)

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
        meter.addListener { messages.add(it) }
        assertEquals(QuanetroType.GARDARIA_F, app.jobSource.quanetro!!.type)
        assertTrue(meter.supportedCommands.any { it.type == Command.CommandType.EMPTY_SHIFTS })

        await { meter.state == ConnectionState.STATE_CONNECTED }
        assertEquals("RG", meterStandIn.requests.first())
        assertEquals(ConnectionState.STATE_CONNECTED, meter.state)
        return meter
    }
}
