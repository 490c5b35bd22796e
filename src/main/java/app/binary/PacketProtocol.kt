/*
 * Implements a framed byte protocol over the connection's input and output streams, turning
 * printer commands into acknowledged packets and incoming bytes into messages. send encodes a
 * command through the message factory, writes a 0x01 start byte and then sends each packet, which
 * must be ACKed before the next one goes out, and ends with 0x04. The sender never reads the
 * stream itself: it polls ackNakStatus, which only the PacketReader loops set when they see 0x06
 * or 0x15, so a reader (readMessages or receiveMessages) must be running for any send to succeed.
 * idleFlag and lastActivityTime are also written by the reader and read by the sender and by
 * elapsedSinceLastActivity.
 */
package app.binary

import app.datatypes.DeviceId
import app.datatypes.Message2 as Message
import app.datatypes.Packet
import app.dispatch.MeterTransport
import app.dispatch.PrinterCommand
import app.dispatch.PrinterException
import app.dispatch.TextEncoding
import app.dispatch.checksumFrom
import app.zenmelia.QuanetroConnection
import app.util.Retry
import java.lang.System.currentTimeMillis
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow

/**
 * Low level communication (packet/message/transport) with the Quanetro
 */
class PacketProtocol(
    private val connection: QuanetroConnection,
    private val encoding: TextEncoding,
    private val messageFactory: MessageFactory,
) : MeterTransport {
    companion object {
        // No-op: log output is discarded.
        fun logText(text: String, isError: Boolean = false) {
        }
    }

    // 0 -> waiting for ack response
    // 6 -> received ack
    // 21 -> receive nak
    private val ackNakStatus = AtomicInteger(0)
    /**
     * 1 means no incoming message is in progress. readMessages sets it to 0 on 0x01 and back to 1
     * on 0x04, and send waits on it; readMessagesAsync never changes it.
     */
    private val idleFlag = AtomicInteger(1)
    /**
     * Set by parsePacket for every completed frame, including rejected ones, so
     * elapsedSinceLastActivity measures time since the last frame received, or since construction
     * if none has arrived yet.
     */
    private var lastActivityTime = System.currentTimeMillis()
    private val ackChannel = Channel<Boolean>(Channel.CONFLATED)

    override val connectionState: StateFlow<Boolean> get() = connection.connectionState
    override suspend fun connect() = connection.connect()
    override suspend fun disconnect() = connection.disconnect()
    override fun elapsedSinceLastActivity(): Long = currentTimeMillis() - lastActivityTime
    override suspend fun reconnect() {
        connection.reconnect()
    }

    @Throws(PrinterException::class)
    override suspend fun readMessages(): Message = PacketReader().readMessages()

    override suspend fun send(command: PrinterCommand) {

        logText("    Message[${command::class.simpleName}(${command.summary()})]: Sending")

        var message = messageFactory.encode(command)

        // The start byte goes out first, and then sending waits until no incoming message is being
        // received, so outgoing packets are not interleaved with a message the reader is in the
        // middle of.
        writeEnq()
        waitForReadMessageIdle()

        try {
            // Packets go out in order, each one waiting for its ACK. If a packet fails all its
            // attempts, the exception leaves this loop before sendEot, so the message is not
            // terminated.
            message.packets.forEachIndexed { index, packet ->
                sendPacket(packet, index == 0)
            }
        } catch (ex: PrinterException) {
            logText("send -> Protocol exception $ex")
            throw ex
        }

        sendEot()
        logText("    Message[${command::class.simpleName}(${command.summary()})]: Sent")
    }

    @Throws(PrinterException::class)
    suspend fun receiveMessages(handler: (Message) -> Unit) {
        // Runs until the calling coroutine is no longer active, passing each message to handler.
        // While it runs, it also feeds the ACK/NAK replies that send waits on.
        PacketReader().readMessagesAsync(handler)
    }


    private val sendLock = Mutex()
    private val readLock = Mutex()

    private suspend fun sendPacket(packet: Packet, isFirstPacket: Boolean) {

        val bytes = packet.encode(encoding)

        // Three attempts are allowed. Only an ACK calls setValue on the retry state, while a
        // timeout or a NAK leaves it unset and lets the next attempt resend the same bytes.
        val result = Retry.upTo<Unit>(3) { retryState ->
            waitForReadMessageIdle()

            logText("Packet[${packet.commandKey}][${packet.packetNumber}]: Sending ${retryState.attempts}/${retryState.maxAttempts}")

            // Clears any ACK/NAK left over from an earlier exchange before writing, so a stale
            // reply is not mistaken for the answer to this packet.
            clearPendingAckNak()
            writeBytes(bytes)

            waitForSendResult().run {
                when (this) {
                    null -> {
                        val threadId = Thread.currentThread().id
                        logText("Timeout waiting for packet ACK. Sending packet again. CMD: ${packet.commandKey} PacketNumber: ${packet.packetNumber} t=$threadId")
                    }

                    true -> {
                        logText("Packet[${packet.commandKey}][${packet.packetNumber}]: Ack Received!")
                        retryState.setValue()
                    }

                    false -> {
                        logText("Packet[${packet.commandKey}][${packet.packetNumber}]: Nak Received!")
                    }
                }
            }
        }

        // Having no value means no attempt got an ACK, and this becomes a PrinterException naming
        // the command and packet number.
        result.requireValue {
            throw PrinterException("Max packet resends reached for CMD: ${packet.commandKey}, packetNumber: ${packet.packetNumber}")
        }
    }

    private fun writeEnq() {
        connection.outputStream.write(0x01)
        connection.outputStream.flush()
    }

    /**
     * Any value other than 6 is logged as NAK. The raw value is stored, so waitForSendResult sees
     * 6 as an ACK and anything else nonzero as a NAK.
     */
    private fun handleAckNak(value: Byte) {
        logText("Received ${if (value.toInt() == 6) "ACK" else "NAK"}")
        ackNakStatus.set(value.toInt())
    }

    /**
     * Polls every 1 ms with no timeout. It returns once idleFlag is 1, or without waiting further
     * as soon as the coroutine stops being active.
     */
    private suspend fun waitForReadMessageIdle() {

        while (currentCoroutineContext().isActive){
            if (idleFlag.get() == 1){
                return
            }
            delay(1)
        }
    }

    /**
     * Returns null if no reply arrives within 1000 ms, true for 6, and false for any other nonzero
     * value. For example, a stored 21 gives 21 != 6, which is false and counts as a NAK.
     */
    private suspend fun waitForSendResult(): Boolean? {

        val result = withTimeoutOrNull(1000) {
            var storedValue = consumeAckNak()
            while (storedValue.toInt() == 0) {
                delay(1)
                storedValue = consumeAckNak()
            }

            storedValue.toInt() == 6
        }

        return result
    }

    /**
     * Reads and resets the value in one atomic step, so each reply is consumed only once, even if
     * another reply overwrites it before it is read.
     */
    private fun consumeAckNak() = ackNakStatus.getAndSet(0).toByte()

    private fun clearPendingAckNak() {
        val previousValue = ackNakStatus.getAndSet(0)
        if (previousValue != 0) {
            logText("Previous ACK/NAK not handled!")
        }
    }

    private fun sendAck() {
        logText("Sending Ack")
        connection.outputStream.write(0x6)
        connection.outputStream.flush()
    }

    private fun writeBytes(bytes: ByteArray) {
        connection.outputStream.write(bytes)
        connection.outputStream.flush()
    }

    private fun sendEot() {
        connection.outputStream.write(0x04)
        connection.outputStream.flush()
    }

    private fun sendNak() {
        logText("Sending Nak")
        connection.outputStream.write(0x15)
        connection.outputStream.flush()
    }


    /**
     * An inner class, so it uses the outer streams and shared flags directly. Each instance keeps
     * its own packet-number sequence.
     */
    inner class PacketReader {
        /**
         * The last accepted packet number, used to recognise a retransmitted duplicate.
         */
        private var lastPacketNumber: Byte? = null
        /**
         * Null until the first packet is accepted, then (last + 1) % 8.
         */
        private var expectedPacketNumber: Byte? = null

        /**
         * Returns null for a bad frame after sending a NAK, and null for a duplicate, which
         * checkPacketNumber has already ACKed. It throws on an out-of-sequence number and sends an
         * ACK only for an accepted packet.
         */
        @Throws(PrinterException::class)
        private fun parsePacket(packetBuffer: ByteArray, packetSize: Int): Packet? {
            lastActivityTime = currentTimeMillis()
            if (!checkPacketFrame(packetBuffer, packetSize)) {
                sendNak()
                return null
            }
            val packet = parseMessage(packetBuffer, packetSize)
            logText("Received Package: ${packet.commandKey}[${packet.packetNumber}]")

            if (!checkPacketNumber(packet.packetNumber)) return null

            sendAck()
            return packet
        }


        @Throws(PrinterException::class)
        private fun parseMessage(packetBuffer: ByteArray, packetSize: Int): Packet {
            // Decodes everything after the leading 0x02 byte, including the trailing checksum
            // characters, into the binary layout read below.
            val packetBytesEncoded = NibbleCodec.decode(
                packetBuffer, 1, packetSize - 1
            )

            val reader = ByteReader(packetBytesEncoded)

            val sourceDeviceId = try {
                // Device ids are little-endian shorts. An id that DeviceId.fromValue rejects with
                // IllegalArgumentException is turned into a PrinterException.
                reader.readShortLE().let { DeviceId.fromValue(it.toShort()) }
            } catch (e: IllegalArgumentException) {
                throw PrinterException("Failed to parse source id. Msg: ${e.message}")
            }
            val destinationDeviceId = try {
                reader.readShortLE().let { DeviceId.fromValue(it.toShort()) }
            } catch (e: IllegalArgumentException) {
                throw PrinterException("Failed to parse destination id. Msg: ${e.message}")
            }
            val commandKey = reader.readByte().toByte()
            val subCommandKey = reader.readByte().toByte()
            val packetNumber = reader.readByte().toByte()
            // Takes all remaining bytes except the last one, leaving exactly one byte for the
            // checksum.
            val textEncoded = reader.readBytes(reader.available() - 1) // waiting for checksum

            val checksum = reader.readByte().toByte()

            return Packet(
                sourceDeviceId,
                destinationDeviceId,
                commandKey,
                subCommandKey,
                packetNumber,
                textEncoded.toList(),
                checksum,
            )
        }

        /**
         * Blocking read of one byte. End of stream (-1) is reported as a PrinterException so that
         * the reader loops stop.
         */
        private fun readByte(): Byte {
            try {
                val pipeReadByte = connection.inputStream.read()
                if (pipeReadByte == -1) {
                    throw PrinterException("Byte read is -1")
                }
                return pipeReadByte.toByte()
            } catch (e: TimeoutCancellationException) {
                throw PrinterException("Timeout waiting for data")
            }
        }

        private fun checkPacketFrame(packetBuffer: ByteArray, packetSize: Int): Boolean {
            // The buffer holds every non-control byte since the last frame ended, so a valid frame
            // must start with 0x02.
            if (packetBuffer[0] != 0x2.toByte()) {
                val read = packetBuffer.take(packetSize).map { "%02x".format(it) }.joinToString()
                logText("Packet didn't start with STX: " + read, true)
                return false
            }

            // Can't be less than 17 (packet with no data)
            if (packetSize < 17) {
                val read = packetBuffer.take(packetSize).map { "%02x".format(it) }.joinToString()
                logText("Packet size too small: $read", true)
                return false
            }

            // The checksum covers the first packetSize - 2 bytes, including the 0x02 byte, and is
            // compared with the first decoded byte of the last two. For example, with packetSize
            // 20 the calculation uses bytes 0..17 and the stored value comes from bytes 18 and 19.
            val packetLRCCalc = checksumFrom(packetBuffer, packetSize - 2)
            val packetLRC = NibbleCodec.decode(
                packetBuffer,
                packetSize - 2,
                2,
            ).first()

            if (packetLRC != packetLRCCalc) {

                val str1 = String.format("%02x", packetLRC)
                val str2 = String.format("%02x", packetLRCCalc)

                logText("Packet LRC check failed. Packet LRC: $str1, calculated LRC: $str2", true)
                return false
            }


            return true
        }

        private fun checkPacketNumber(packetNumber: Byte): Boolean {
            // The local copy shadows the field. With no expectation yet, the received number
            // becomes the expected one and is accepted.
            var expectedPacketNumber = expectedPacketNumber ?: packetNumber
            if (expectedPacketNumber == packetNumber) {
                // The postfix increment stores the accepted number as lastPacketNumber and then
                // wraps the next expected value modulo 8. For example, accepting 7 sets
                // lastPacketNumber to 7 and the expected number to 8 % 8 = 0.
                lastPacketNumber = expectedPacketNumber++
                this.expectedPacketNumber = (expectedPacketNumber % 8).toByte()
            } else if (lastPacketNumber == packetNumber.toByte()) {
                // A repeat of the last accepted number is ACKed again, so the sender can move on,
                // but it is not added a second time.
                logText("Already received packet: Sending Ack")
                sendAck()
                return false
            } else {

                logText(
                    "Unexpected packet number: expected[${expectedPacketNumber}], actual[$packetNumber], previous[$lastPacketNumber]]",
                    false
                )
                throw PrinterException("Unexpected packet number: expected[${expectedPacketNumber}] != actual[$packetNumber]")
            }

            return true
        }


            @Throws(PrinterException::class)
            fun readMessages(): Message {
                val buffer = ByteArray(2048)
                var packetSize = 0
                var packetBuffer = ArrayList<Packet>()

                while (true) {
                    val byteRead = readByte()
                    when (byteRead.toInt()) {
                        0x6 -> handleAckNak(0x6)
                        0x15 -> handleAckNak(0x15)
                        0x4 -> {
                            idleFlag.set(1)
                            // A 0x04 with no accepted packets returns nothing, and reading
                            // continues, so an empty message is never returned.
                            if (packetBuffer.isNotEmpty()) {
                                return Message(packetBuffer)
                            }
                        }

                        0x3 -> {
                            val packet = parsePacket(buffer, packetSize)
                            if (packet != null) {
                                packetBuffer.add(packet)
                            }
                            // Reset whether or not the frame was accepted, so the next frame fills
                            // the buffer from index 0.
                            packetSize = 0
                        }

                        0x1 -> {
                            if (packetSize != 0) {
                                val bufferString = buffer.take(packetSize)
                                    .map { "%02x".format(it) }
                                    .joinToString()
                                logText(
                                    "Received SOH while receiving packet:\n$bufferString",
                                    true
                                )
                                packetSize = 0
                            }
                            // A new start byte drops any packets collected since the previous
                            // start, without returning them.
                            if (packetBuffer.isNotEmpty()) packetBuffer = ArrayList()
                            idleFlag.set(0)
                        }

                        else -> if (packetSize < buffer.size) {
                            buffer[packetSize++] = byteRead
                        } else {
                            logText("Packet exceeds buffer size, discarding", true)
                            // After an overflow the buffer refills from index 0, so later bytes of
                            // that frame no longer line up with its start.
                            packetSize = 0
                        }

                    }
                }
            }

        @Throws(PrinterException::class)
        suspend fun readMessagesAsync(handler: (Message) -> Unit) {
                val buffer = ByteArray(2048)
                var packetSize = 0
                var packetBuffer = ArrayList<Packet>()

                while (currentCoroutineContext().isActive) {
                    while (currentCoroutineContext().isActive) {
                        val byteRead = readByte()
                        when (byteRead.toInt()) {
                            0x6 -> handleAckNak(0x6)
                            0x15 -> handleAckNak(0x15)
                            0x4 -> {
                                handler(Message(packetBuffer))
                                packetBuffer = ArrayList()
                            }

                            0x3 -> {
                                val packet = parsePacket(buffer, packetSize)
                                if (packet != null) {
                                    packetBuffer.add(packet)
                                }
                                packetSize = 0
                            }

                            0x1 -> {
                                if (packetSize != 0) {
                                    val bufferString = buffer.take(packetSize)
                                        .map { "%02x".format(it) }
                                        .joinToString()
                                    logText(
                                        "Received SOH while receiving packet:\n$bufferString",
                                        true
                                    )
                                    packetSize = 0
                                }
                                // Packets collected before a new start byte are delivered as their
                                // own message before the new message begins.
                                if (packetBuffer.isNotEmpty()) {
                                    val message = Message(packetBuffer)
                                    handler(message)
                                    packetBuffer = ArrayList()
                                }
                            }

                            else -> if (packetSize < buffer.size) {
                                buffer[packetSize++] = byteRead
                            } else {
                                logText("Packet exceeds buffer size, discarding", true)
                                packetSize = 0
                            }

                        }
                    }
                }
            }


    }
}
