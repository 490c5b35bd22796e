/*
 * Keeps one reader connection over USB or Bluetooth and picks the first type that is ready, in
 * ascending `priority` order. `connect` creates a coroutine scope and waits for the Bluetooth
 * peripheral to shut down. It then chooses a transport and, for USB, starts collecting its events;
 * afterwards it waits for a higher-ranked type and reports one through `onBetterTransport`.
 * Commands and encryption setup run in that scope against the stored transport. The mutex keeps
 * them, packet delivery, connection setup and `disconnect` from overlapping.
 */
package app.payment4

import apdu.Packet
import app.logging.Logger2
import app.update.storage.Cipher2
import bluetooth.BluetoothSocket2
import connection.ReaderType2
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import usb.transport.TransportUtil

/**
 * Chooses between the usb and bluetooth transports of the reader and runs commands over the active one.
 */
class DatecsReaderTransportNavigatorImpl(
    private val dispatcher: CoroutineDispatcher,
    private val connector: BluetoothSocket2,
    private val usbDriver: TransportUtil
) : ConnectionController {

    private val logger = Logger2.create("DatecsReaderTransportNavigator")
    /**
     * The one lock shared by packet delivery, commands, encryption setup, connection setup and
     * disconnect, so only one of them touches the transport at a time.
     */
    private val mutex = Mutex()

    @Volatile
    private var scope: CoroutineScope? = null

    @Volatile
    private var transport: PaymentProcessor? = null

    @Volatile
    override var previousTransportType: ReaderType2? = null

    @Volatile
    override var transportType: ReaderType2? = null

    private fun createScope() = CoroutineScope(dispatcher + Job())

    /**
     * Returns true as soon as any higher-ranked type becomes available. If the list holds only
     * Bluetooth, or is empty, the merged flow completes without values, `firstOrNull` gives null
     * and the result is false. The default argument reads `transportType` at call time.
     */
    private suspend fun waitForPossibleBetterTransport(type: ReaderType2? = transportType): Boolean {
        val firstAvailable = transportsBetterThan(type)
            .asFlow()
            .flatMapMerge {
                when (it) {
                    // Emits once the usb driver reports a device
                    ReaderType2.Usb -> flow { usbDriver.awaitDevice(); emit(Unit) }
                    // Nothing to wait for over bluetooth
                    ReaderType2.Bluetooth -> emptyFlow()
                }
            }
            .map { true }
            .firstOrNull()
        return firstAvailable ?: false
    }

    private suspend fun connectInternal(
        onBluetooth: () -> Unit,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onPacket: (Packet) -> Unit
    ) {
        val available = getAvailableTransport()
        when (available) {
            is ConnectionAttempt.Bluetooth -> {
                logger.info("Connecting to bluetooth")
                // Bluetooth gets no processor or event listener here; the caller is told through
                // `onBluetooth` instead.
                transport = null
                transportType = ReaderType2.Bluetooth
                onBluetooth()
            }
            is ConnectionAttempt.Connected -> {
                logger.info("Connected to ${available.transport}")
                transport = available.transport
                transportType = available.transport.type
                // Launched in the connection scope, so cancelling that scope in `disconnect` also
                // stops the listener.
                scope?.listenEvents(available.transport, onPacket, onDisconnected)
                onConnected()
            }
        }
    }

    private suspend fun waitForBluetoothPeripheralShutdown() {
        // The whole wait, including the 1 s pause after shutdown, is capped at 10 s. The block
        // yields Unit on completion and null only on timeout.
        val timeout = withTimeoutOrNull(10_000) {
            logger.info("Waiting for bluetooth peripheral shutdown")
            try {
                suspendCancellableCoroutine<Unit> { child ->
                    connector.setShutdownListener { child.resume(Unit) }
                }
                logger.info("Bluetooth peripheral is shutdown")
            } finally {
                // Runs on timeout or cancellation too, so the connector stops holding this
                // continuation once the wait is over.
                connector.setShutdownListener(null)
            }
            delay(1_000)
        }
        if (timeout == null) {
            logger.warning("Waiting for bluetooth peripheral shutdown is timed out")
        }
    }

    /**
     * Types are tried in ascending priority. USB counts only when the driver finds a transport,
     * and Bluetooth always counts. Because the `when` covers both types, `first()` always finds a
     * value; if USB finds nothing, Bluetooth is chosen.
     */
    private suspend fun getAvailableTransport(): ConnectionAttempt {
        return ReaderType2.values()
            .sortedBy { it.priority }
            .asFlow()
            .mapNotNull {
                when (it) {
                    ReaderType2.Usb -> usbDriver.findTransport()
                        ?.let { transport -> ConnectionAttempt.Connected(transport) }
                    ReaderType2.Bluetooth -> ConnectionAttempt.Bluetooth
                }
            }
            .first()
    }

    /**
     * A null type makes every type better. The strict `<` leaves out the given type itself.
     */
    private fun transportsBetterThan(type: ReaderType2?): List<ReaderType2> {
        return ReaderType2.values()
            .filter { type == null || it.priority < type.priority }
            .sortedBy { it.priority }
    }

    private fun CoroutineScope.listenEvents(
        processor: PaymentProcessor,
        onPacket: (Packet) -> Unit,
        onDisconnected: () -> Unit
    ) = launch {
        // `collect` returns only when the processor's event flow completes; each packet is handed
        // over under the lock so it cannot interleave with a command.
        processor.events.collect {
            mutex.withLock { onPacket(it) }
        }
        logger.info("No more events to read, disconnected from transport")
        // The transport is gone (a reset reader leaves USB): a later connect makes another.
        transport = null
        // Clearing the scope lets a later `connect` pass its already-connected check.
        scope = null
        onDisconnected()
    }

    private fun runOnTransport(
        onNoTransport: () -> Unit,
        block: suspend (PaymentProcessor) -> Unit
    ) {
        // Reads the volatile field once, so the null check and the block see the same processor.
        val transport = transport
        if (transport == null) {
            onNoTransport()
        } else {
            // UNDISPATCHED starts the coroutine on the caller's thread until its first suspension,
            // so an uncontended lock is taken before this returns.
            scope?.launch(start = CoroutineStart.UNDISPATCHED) {
                mutex.withLock { block(transport) }
            }
        }
    }

    override fun disconnect(
        onNoTransport: () -> Unit,
        onDisconnected: () -> Unit
    ) = runBlocking {
        mutex.withLock {
            val transport = transport
            if (transport == null) {
                onNoTransport()
            } else {
                transport.close()
                onDisconnected()
            }
            // Cancels and waits for the event listener and any commands still queued on the lock
            // in this scope.
            scope?.coroutineContext?.get(Job)?.cancelAndJoin()
            scope = null
            this@DatecsReaderTransportNavigatorImpl.transport = null
            // Only a non-null current type is moved, so repeated disconnects keep the last known
            // type in `previousTransportType`.
            if (transportType != null) {
                previousTransportType = transportType
                transportType = null
            }
        }
    }

    override fun sendCommand(
        packet: Packet,
        encrypted: Boolean,
        onNoTransport: () -> Unit,
        onResponse: (Packet) -> Unit,
        onFailure: () -> Unit,
        onSent: () -> Unit
    ) {
        // Unencrypted packets go through `validate` and produce no response packet. Encrypted ones
        // go through `process`, whose `Successful` result carries the response; a write timeout or
        // idle result is reported as sent.
        runOnTransport(onNoTransport) { transport ->
            if (!encrypted) {
                when (transport.validate(packet)) {
                    is ProcessorState.Sent -> {
                        // Everything is okay, do nothing
                    }
                    is ProcessorState.NotSent -> onFailure()
                    is ProcessorState.WriteTimeout -> onSent()
                }
            } else {
                when (val result = transport.process(packet)) {
                    is ConnectionResult.Successful -> onResponse(result.response)
                    is ConnectionResult.ErrorResult -> onFailure()
                    is ConnectionResult.LoadingResult -> onFailure()
                    is ConnectionResult.IdleResult -> onSent()
                }
            }
        }
    }

    override fun connect(
        onBluetooth: () -> Unit,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onPacket: (Packet) -> Unit,
        onBetterTransport: () -> Unit,
        checkBetter: Boolean
    ) {
        // Synchronizing makes the check and the set of `scope` one step for concurrent `connect`
        // calls; `return` leaves `connect` without launching anything.
        val newScope = synchronized(this) {
            if (scope != null) {
                logger.warning("Already connected")
                return
            }
            createScope().also { scope = it }
        }
        newScope.launch {
            mutex.withLock {
                if (checkBetter) {
                    // Give a better transport than bluetooth up to 30 seconds to show up
                    withTimeoutOrNull(30_000) {
                        waitForPossibleBetterTransport(ReaderType2.Bluetooth)
                    }
                }
                waitForBluetoothPeripheralShutdown()
                connectInternal(onBluetooth, onConnected, onDisconnected, onPacket)
            }
            // This runs outside the lock, so commands can use the chosen transport while waiting
            // for a better one.
            logger.info("Waiting for better transport than $transportType")
            val betterTransportPossible = waitForPossibleBetterTransport()
            if (betterTransportPossible) {
                logger.info("A possible better transport is detected")
                onBetterTransport()
            } else {
                logger.info("There is no better transport than $transportType")
            }
        }
    }

    override fun setEncryption(
        cipher: Cipher2,
        onNoTransport: () -> Unit
    ) {
        // Installs the cipher on the processor under the lock, ordered with any queued commands.
        runOnTransport(onNoTransport) { transport ->
            transport.setListener(cipher)
        }
    }
}
