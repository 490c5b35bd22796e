/*
 * Presents a USB device connection as a coroutine scope with one input channel and one output
 * endpoint. Building the object starts a loop that reads packets from the input endpoint and
 * queues them in an unbounded channel returned by getIncoming. write splits a message into packets
 * of the output endpoint's size and reports success through a Deferred. flush cancels this scope's
 * job, which stops the loop, then releases the interface, closes the transport and closes the
 * channel.
 */
package usb

import app.cardreader.usb.UsbDeviceConnectionWrapper
import app.logging.Logger2
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class UsbDeviceConnectionImpl(
    dispatcher: CoroutineDispatcher,
    private val transport: UsbDeviceConnectionWrapper,
    private val config: UsbConnection
) : CoroutineScope, UsbEndpoint2 {

    private val scope: CoroutineContext = dispatcher + Job()

    /**
     * Unlimited capacity means send never suspends, so a slow consumer does not hold up reading
     * from USB.
     */
    private val readChannel = Channel<ByteArray>(Channel.UNLIMITED)

    override fun getIncoming(): Channel<ByteArray> = readChannel

    private val logger = Logger2.get("UsbDeviceConnection")

    /**
     * Runs after readChannel, logger and scope are set up, because the read loop uses them.
     */
    init { readData() }

    override suspend fun flush() {
        val parentJob = coroutineContext[Job]
        // Cancelling first ensures the read loop is not using the transport while it is released
        // and closed.
        if (parentJob != null) parentJob.cancelAndJoin()
        transport.releaseInterface(config.getDevice())
        transport.close()
        getIncoming().close()
    }

    override fun write(message: ByteArray): Deferred<Boolean> = async {
        val endPoint = config.getOutput()
        // Split the message into packets the endpoint can take
        val iterator = message.iterator().asSequence().chunked(endPoint.maxPacketSize)
            .map { it.toByteArray() }
            .iterator()

        while (iterator.hasNext()) {
            val chunk = iterator.next()
            val currentByteWritten = transport.bulkTransfer(endPoint, chunk, 0)
            // A short write stops the loop, so the remaining chunks are never sent.
            if (currentByteWritten < chunk.size) {
                logger.error("Cannot write to usb device. Written byte count: $currentByteWritten")
                return@async false
            }
        }

        true
    }

    private fun readData() = launch {
        while (true) {

            val bytes = transport.readWithUsbRequest(config.getInput())

            // A null read ends the loop and closes the channel, so consumers see the stream
            // finish.
            if (bytes == null) {
                logger.error("Cannot read data, closing data channel")
                getIncoming().close()
                break
            }

            getIncoming().send(bytes)
        }
    }

    /**
     * Combines the dispatcher with this object's own Job, so launch and async run under the job
     * that flush cancels.
     */
    override val coroutineContext: CoroutineContext
        get() = scope
}
