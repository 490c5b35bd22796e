package app.cardpayment.statemachine

import apdu.Packet
import apdu.PacketReader
import apdu.StreamPacketReader
import bluetooth.ByteSink
import bluetooth.ByteSource
import io.DataChunk
import v1.AccessibilityService

/**
 * The pinpad link to the touch terminal's built-in reader: packets written go to the reader,
 * [read] returns the reader's next packet, or null once the link is closed.
 */
class Socket2(private val service: AccessibilityService) : ByteSink, PacketReader {

    private val reader = StreamPacketReader(object : ByteSource {
        override fun read(): DataChunk? = service.read()?.let { DataChunk.of(it) }

        override fun close() = service.closePinpad()
    })

    override fun write(chunk: DataChunk) = service.write(chunk.slice(0, chunk.size))

    override fun read(): Packet? = reader.read()

    override fun close() = reader.close()
}
