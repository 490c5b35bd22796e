package sessions

import apdu.FrameWriter
import apdu.Packet
import apdu.Request
import app.payment4.ConnectionResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import usb.UsbComponentManager
import usb.UsbDeviceInfo
import usb.transport.TransportUtil
import usb.transport.UsbReaderTransport

/** R2: the USB link of a V2 reader (frames over the USB manager; the reader picked by its serial number). */
@RunWith(RobolectricTestRunner::class)
class SessionsUsbLinkTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    private fun packet(type: Int, vararg payload: Int): Packet =
        FrameWriter(type.toShort(), 257).withPayload(bytes(*payload)).build()

    /** Plain readers behind USB: each answers every frame written to it with its own reply chunks. */
    private class Readers(val replies: Map<UsbDeviceInfo, List<ByteArray>>) : UsbComponentManager {
        val inbound = replies.keys.associateWith { Channel<ByteArray>(Channel.UNLIMITED) }
        val written = mutableListOf<Pair<UsbDeviceInfo, ByteArray>>()
        val disconnected = mutableListOf<UsbDeviceInfo>()

        override fun getDevices(): Flow<UsbDeviceInfo> = emptyFlow()
        override fun getConnectedDevices(value: Boolean) = replies.keys.toList()

        override suspend fun sendData(device: UsbDeviceInfo, data: ByteArray): Boolean {
            synchronized(written) { written.add(device to data) }
            replies.getValue(device).forEach { inbound.getValue(device).send(it) }
            return true
        }

        override suspend fun readData(device: UsbDeviceInfo): ByteArray? = inbound.getValue(device).receiveCatching().getOrNull()

        override suspend fun disconnect(device: UsbDeviceInfo) {
            disconnected.add(device)
            inbound.getValue(device).close()
        }
    }

    @Test
    fun replySplitOverChunksAfterLineNoiseAnswersTheRequestOfItsType() {
        val device = UsbDeviceInfo(1, 0x1234, 0x5678)
        val reply = Request.factory.createUnsigned(packet(0x21, 0x09, 0x0A).bytes).bytes
        val readers = Readers(mapOf(device to listOf(bytes(0x42, 0x07) + reply.copyOfRange(0, 3), reply.copyOfRange(3, 8),
            reply.copyOfRange(8, reply.size))))
        val transport = UsbReaderTransport.TransportFactoryImpl(readers).create(device)

        val request = packet(0x21, 0x01)
        val result = runBlocking { transport.process(request) }

        assertArrayEquals(Request.factory.createUnsigned(request.bytes).bytes, readers.written.single().second)
        val response = (result as ConnectionResult.Successful).response
        assertEquals(0x21.toShort(), response.type)
        assertEquals(0x09.toByte(), response.body.first())
        runBlocking { transport.close() }
        assertEquals(listOf(device), readers.disconnected)
    }

    @Test
    fun theReaderWithTheSavedSerialIsTakenAndTheOtherIsDisconnected() {
        val other = UsbDeviceInfo(1, 0x1234, 0x5678)
        val saved = UsbDeviceInfo(2, 0x1234, 0x5678)
        // terminal info: tag 3 carries the serial number (256 and 512 as 10 digits)
        fun info(vararg serial: Int) = listOf(Request.factory.createUnsigned(packet(153, 0x03, 0x04, *serial).bytes).bytes)
        val readers = Readers(mapOf(other to info(0, 0, 1, 0), saved to info(0, 0, 2, 0)))

        val found = runBlocking { TransportUtil.createTransport(readers, "Datecs", "0000000512").findTransport() }

        assertNotNull(found)
        assertEquals(listOf(other), readers.disconnected)
        assertTrue(readers.written.map { it.first }.containsAll(listOf(other, saved)))
        runBlocking { found!!.close() }
        assertEquals(listOf(other, saved), readers.disconnected)
    }
}
