package com.cyridor.taximeterconnection.quanetro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Looper
import app.meter.MeterMessage
import app.meter.MeterStatus
import app.meter.MeterStatusMessage
import app.meter.TripInfo
import com.cyridor.taximeterconnection.generic.ExternalDevice
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import printer.bluetooth.ConnectionState
import standin.bluetooth.CentrodyneMeterStandIn
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TaximeterCentrodyneTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var standIn: CentrodyneMeterStandIn
    private val statuses = CopyOnWriteArrayList<MeterStatus.MeterState>()

    @Before
    fun pairMeter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:0C:BF:00:60:00")
        shadowOf(device).setName("CENTRODYNE S600")
        shadowOf(adapter).setBondedDevices(setOf(device))
        val service = Robolectric.setupService(MeterBluetoothService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MeterBluetoothService::class.java), service.onBind(null))
        // Robolectric hands out one RFCOMM socket: the meter stand-in sits on its far end
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        standIn = CentrodyneMeterStandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60))
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    @Test
    fun meterConnectsAndReportsHireAndVacant() {
        val meter = CentrodyneS600(app)
        meter.addListener { m: MeterMessage ->
            if (m.type == MeterMessage.MessageType.METER_STATUS) statuses.add((m as MeterStatusMessage).status.status)
        }
        meter.setCallback(ExternalDevice.ConnectedCallback { meter.initiateConnection() })
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { meter.state == ConnectionState.STATE_CONNECTED }
        // after connecting, the app asks for statistics (distance unit) and the trip
        waitFor { statuses.isNotEmpty() }
        assertEquals(MeterStatus.MeterState.VACANT, statuses.last())
        assertEquals(TripInfo.DistanceUnit.KM, meter.tripStats.unit)

        standIn.hire(1250, 34, 0)
        waitFor { statuses.last() == MeterStatus.MeterState.HIRED }
        assertEquals(12500, meter.tripStats.fare)
        assertEquals(3400, meter.tripStats.distance)
        assertEquals(10, meter.tripStats.tripCount)

        standIn.vacate()
        waitFor { statuses.last() == MeterStatus.MeterState.VACANT }
        meter.disconnect()
    }
}
