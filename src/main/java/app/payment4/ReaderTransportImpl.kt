/*
 * Frames, decrypts and routes traffic for a card reader that is reached through two suspend
 * callbacks: readChunk supplies raw bytes and writeBytes sends an encoded request. A coroutine
 * started at construction repeatedly calls receiveCommand. That function cuts a container out of
 * the byte stream by its 0x11 0x00 or 0x11 0x80 prefix and length field, then turns it into a
 * Packet, decrypting with the cipher from setListener when needed. Non-empty packets go to the
 * channel that process waits on; empty packets go to the channel exposed by getEvents. Any step
 * that yields null ends the loop and closes both channels.
 */
package app.payment4

import apdu.Packet
import apdu.PacketResponse
import apdu.Request
import apdu.Response
import apdu.ResponseProcessor
import app.logging.Logger
import app.update.storage.Cipher2 as Cipher
import codec.ByteCodec
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okio.Buffer
import connection.ReaderType2 as ReaderType

internal class ReaderTransportImpl(
    private val dispatcher: CoroutineDispatcher,
    private val readerType: ReaderType,
    private val readChunk: suspend () -> ByteArray?,
    private val writeBytes: suspend (ByteArray) -> Boolean
) : CoroutineScope, PaymentProcessor {

    /**
     * Written by setListener, and read by both the receive loop and sendCommand. While it is null,
     * requests go out unsigned, and any ResponseProcessor container ends the receive loop.
     */
    @Volatile private var encryption: Cipher? = null

    /**
     * The transport has its own Job, so close can cancel the receive loop without touching the
     * caller's scope.
     */
    override val coroutineContext: CoroutineContext = dispatcher + Job()

    private val logger = Logger.create(TAG)

    /**
     * Holds non-empty packets for process, which removes packets of other types while it waits.
     */
    private val notificationChannel = Channel<Packet>(Channel.BUFFERED)
    /**
     * Holds empty packets, exposed through getEvents.
     */
    private val responseChannel = Channel<Packet>(Channel.BUFFERED)

    // Bytes read past the end of one container, kept for the next one
    private val leftover = Buffer()

    override fun getType(): ReaderType = readerType

    override fun getEvents(): Flow<Packet> = responseChannel.receiveAsFlow()

    /**
     * This block must stay below the property declarations, because the loop starts at once and
     * uses the channels, leftover and logger.
     */
    init {
        receiveCommands()
    }

    override fun setListener(cipher: Cipher) {
        this.encryption = cipher
    }

    override suspend fun close() {
        logger.debug("Closing transport")
        // Waits for the receive loop to stop before closing the channels. Closing a channel that
        // the loop already closed has no effect.
        coroutineContext[Job]?.cancelAndJoin()
        notificationChannel.close()
        responseChannel.close()
    }

    override suspend fun process(packet: Packet): ConnectionResult {
        return withContext(dispatcher) {
            // The 10-second limit covers both the write and the wait for the reply; a timeout
            // yields IdleResult.
            val value = withTimeoutOrNull(10000L) {
                if (!sendCommand(packet)) {
                    return@withTimeoutOrNull ConnectionResult.ErrorResult
                }

                // Collecting removes packets from the channel, so replies of other types that
                // arrive first are lost. If the loop closes the channel first, firstOrNull gives
                // null and the result is LoadingResult.
                notificationChannel.receiveAsFlow()
                    .filter { it.type == packet.type }
                    .map { ConnectionResult.Successful(it) }
                    .firstOrNull() ?: ConnectionResult.LoadingResult
            }

            value ?: run {
                logger.debug("Timeout for sending command with response. Request command: $packet")
                ConnectionResult.IdleResult
            }
        }
    }

    override suspend fun validate(packet: Packet): ProcessorState {
        return withContext(dispatcher) {
            val value = withTimeoutOrNull(10000L) {
                // Only the write is awaited. A reply stays in a channel for a later process call
                // or for getEvents.
                if (sendCommand(packet)) ProcessorState.Sent.INSTANCE else ProcessorState.NotSent.INSTANCE
            }

            value ?: run {
                logger.debug("Timeout for sending command for response. Request command: $packet")
                ProcessorState.WriteTimeout.INSTANCE
            }
        }
    }

    /**
     * Reads bytes 4 and 5 as a big-endian signed short. readUntilCronePrefix guarantees that at
     * least 6 bytes are present.
     */
    private fun readLength(bytes: ByteArray): Int {
        return Buffer().use { buffer ->
            buffer.write(bytes, 4, 2)
            buffer.readShort().toInt()
        }
    }

    /**
     * Starts from bytes left over by the previous container. hasTerminator runs first in the
     * condition, so the size test counts only bytes from the prefix onward. A failed read drops
     * everything buffered.
     */
    private suspend fun readUntilCronePrefix(): ByteArray? {
        return Buffer().use { buffer ->
            leftover.readAll(buffer)
            while (!buffer.hasTerminator() || buffer.size < 6) {
                buffer.write(
                    readChunk() ?: run {
                        logger.warn("Cannot read data with crone prefix")
                        return null
                    }
                )
            }

            buffer.readByteArray()
        }
    }

    private suspend fun receiveCommand(): Packet? {
        val container = receiveContainer()

        // A processor container must report isEncrypted after processing. Any other Response type
        // throws, which fails the loop coroutine without running its channel-closing code.
        val packet = when (container) {
            null -> {
                logger.warn("Cannot read response")
                null
            }
            is PacketResponse -> container.packet

            is ResponseProcessor -> {
                val cipher =
                    encryption ?: run {
                        logger.warn("Command received while encryption is not set")
                        return null
                    }

                val state = container.process(cipher)
                if (state.isEncrypted) state.packet else {
                    logger.warn("Response container is not valid after decrypted")
                    null
                }
            }

            else -> error("Unexpected response type")
        } ?: return null

        if (!packet.isValid) {
            logger.warn("Response command is not valid: $packet")
            return null
        }

        logger.debug("App <- Reader $packet")
        return packet
    }

    private suspend fun receiveContainer(): Response? {
        val (bytes, response) = Buffer().use { buffer ->
            val first = readUntilCronePrefix() ?: return null
            // The container spans 6 header bytes, length bytes and one more byte. With length 10
            // and 8 bytes already read, remain is 10 - 2 + 1 = 9, for 17 bytes in all.
            val length = readLength(first)
            // Bytes still missing after the 6-byte header part already read
            var remain = length - (first.size - 6) + 1

            buffer.write(first)

            while (remain > 0) {
                val chunk = readChunk() ?: run {
                    logger.warn("Cannot read partial data for container")
                    return null
                }

                buffer.write(chunk)
                remain -= chunk.size
            }

            var bytes = buffer.readByteArray()
            // A negative remain means the last chunk overran the container. With remain 3 and a
            // 5-byte chunk, remain is -2 and the last 2 bytes are cut off here; they are kept
            // for the next container.
            if (remain < 0) {
                val end = maxOf(bytes.size + remain, 0)
                leftover.write(bytes, end, bytes.size - end)
                bytes = bytes.sliceArray(0 until end)
            }

            bytes to Response.factory.create(bytes)
        }

        // Returning null here makes receiveCommand return null, which ends the receive loop.
        val valid = response.isEncrypted && response.status == 0
        if (!valid) {
            logger.warn("Response container is not valid. Status: ${response.status} Data: ${ByteCodec.encode(bytes)}")
        }

        return if (valid) response else null
    }

    private suspend fun sendCommand(packet: Packet): Boolean {
        // With a cipher set, the request is signed and carries the packet type; without one, the
        // raw packet bytes go out unsigned.
        val request = encryption?.let {
            Request.factory.createSigned(it, 0, packet.type.toInt(), packet.bytes)
        } ?: Request.factory.createUnsigned(packet.bytes)

        val sent = writeBytes(request.bytes)
        if (sent) {
            logger.debug("App -> Reader $packet")
        } else {
            logger.warn("Cannot send command: $packet")
        }

        return sent
    }

    // Looks for a 0x11 0x00 or 0x11 0x80 prefix and drops the bytes in front of it
    private fun Buffer.hasTerminator(): Boolean {
        // Scans a peek copy, then skips only the counted bytes, which leaves the prefix at the
        // front. For AA 11 11 80, shift is 2 and the buffer becomes 11 80. When no prefix is
        // found, a trailing 0x11 is kept, since it may start a prefix in the next chunk.
        return peek().run {
            var shift = 0L
            var found = false
            var carried = false

            while (!exhausted() && !found) {
                val byte = if (carried) 0x11.toByte() else readByte()
                carried = false
                if (byte != 0x11.toByte()) {
                    shift++
                    continue
                }

                if (exhausted()) {
                    continue
                }

                val next = readByte()

                if (next == 0x00.toByte() || next == 0x80.toByte()) {
                    found = true
                } else if (next == 0x11.toByte()) {
                    shift++
                    carried = true
                } else {
                    shift += 2
                }
            }

            this@hasTerminator.skip(shift)
            found
        }
    }

    private fun receiveCommands(): Job =
        launch {
            while (true) {
                val packet = receiveCommand() ?: break

                // send suspends while a channel's buffer is full, which pauses further reads.
                if (packet.isEmpty) {
                    responseChannel.send(packet)
                } else {
                    notificationChannel.send(packet)
                }
            }

            logger.warn("Cannot receive command")

            // Closing the channels ends the getEvents flow, and a waiting process call then
            // returns LoadingResult.
            notificationChannel.close()
            responseChannel.close()
        }

    override fun toString() = "Reader transport $readerType"

    companion object {
        private const val TAG = "ReaderTransport"
    }
}
