package com.cyridor.taximeterconnection.quanetro

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Looper
import app.meter.MeterMessage
import app.meter.MeterStatus
import app.meter.MeterStatusMessage
import com.cyridor.taximeterconnection.generic.ExternalDevice
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import printer.bluetooth.ConnectionState
import standin.bluetooth.Am32MeterStandIn
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TaximeterAm32Test {
    private val app = RuntimeEnvironment.getApplication()
    private val statuses = CopyOnWriteArrayList<MeterStatus.MeterState>()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60))
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    @Test
    fun am32ReportsHireAndVacantWithTheTripCounters() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:0C:BF:00:32:00")
        val service = Robolectric.setupService(MeterBluetoothService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MeterBluetoothService::class.java), service.onBind(null))
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val standIn = Am32MeterStandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)

        val meter = AM32(app)
        meter.setAddress(device.address)
        meter.addListener { m: MeterMessage ->
            if (m.type == MeterMessage.MessageType.METER_STATUS) statuses.add((m as MeterStatusMessage).status.status)
        }
        meter.setCallback(ExternalDevice.ConnectedCallback { meter.initiateConnection() })
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { meter.state == ConnectionState.STATE_CONNECTED }
        // reading starts with the service state register: the meter is free
        waitFor { statuses.isNotEmpty() }
        assertEquals(MeterStatus.MeterState.VACANT, statuses.last())

        standIn.hire(2, 34, 125)
        waitFor { statuses.last() == MeterStatus.MeterState.HIRED && meter.tripStats.fare == 1250 }
        assertEquals(34, meter.tripStats.distance)
        assertEquals(2, meter.tripStats.passengers)

        standIn.vacate(2, 130)
        waitFor { statuses.last() == MeterStatus.MeterState.VACANT }
        meter.disconnect()
    }
}
