package com.cyridor.taximeterconnection.obd

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.os.Looper
import com.cyridor.taximeterconnection.generic.ExternalDevice
import com.cyridor.taximeterconnection.obd.bt.ObdGatewayService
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
import standin.bluetooth.ObdDongleStandIn
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import commands.ObdProtocolCommand
import task.Job

@RunWith(RobolectricTestRunner::class)
class TaximeterObdTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    @Test
    fun obdDeviceConnectsThroughTheGatewayAndReadsTheProtocol() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val dongle = ShadowBluetoothDevice.newInstance("00:1D:A5:00:00:01")
        val service = Robolectric.setupService(ObdGatewayService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ObdGatewayService::class.java), service.onBind(null))
        val socket = dongle.createRfcommSocketToServiceRecord(UUID.randomUUID())
        ObdDongleStandIn(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder, 6)

        val device = ObdDevice(app)
        device.setAddress(dongle.address)
        device.setCallback(ExternalDevice.ConnectedCallback { device.initiateConnection() })
        device.startPolling()
        waitFor { device.state == ConnectionState.STATE_CONNECTED }
        // the polled protocol query finishes: the device counts as connected and knows the version
        waitFor { device.obdVersion == 6 }
        device.disconnect()
        assertTrue(!service.isRunning)
    }

    @Test
    fun aJobWithoutALinkReportsABrokenPipe() {
        val service = Robolectric.setupService(ObdGatewayService::class.java)
        val states = LinkedBlockingQueue<Job.JobState>()
        service.setJobListener(ObdGatewayService.JobListener { states.add(it.state) })
        service.queueJob(Job(ObdProtocolCommand()))
        assertEquals(Job.JobState.BROKEN_PIPE, states.poll(30, TimeUnit.SECONDS))
        service.shutdown()
    }
}
