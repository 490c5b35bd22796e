/*
 * Manages USB connections to devices: a connection is opened on the first send or read for a
 * device, cached per device under a mutex, and dropped on disconnect, when its incoming channel
 * closes, or when the repository reports a detach. connect picks the first interface with both an
 * IN and an OUT endpoint (InterfaceMapper, then EndpointPairFinder), claims it and passes the
 * opened handle to the endpoint factory. DeviceStream and DeviceFlow map device wrappers to
 * UsbDeviceInfo for the attached and detached streams. Each removal of a cached connection tracks
 * one analytics event.
 */
package usb

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import json.JsonObject2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.logging.Logger2
import app.cardreader.usb.UsbDeviceRepository
import app.cardreader.usb.UsbDeviceWrapper
import app.cardreader.usb.UsbEndpointWrapper
import app.cardreader.usb.UsbInterfaceWrapper
import app.cardreader.usb.toUsbDeviceInfo

internal class UsbManagerImpl(
    private val dispatcher: CoroutineDispatcher,
    private val usbHost: UsbDeviceRepository,
    private val connectionFactory: EndpointFactory,
    private val analytics: EventTracker2
) : CoroutineScope, UsbComponentManager {

    private val logger = Logger2.create("UsbManager")

    /**
     * connect and disconnect both hold this lock, so a device never gets two cached endpoints and
     * a removal cannot interleave with a creation.
     */
    private val mutex = Mutex()
    /**
     * Keyed by UsbDeviceInfo equality and holds at most one endpoint per device; it is read and
     * changed only under the mutex.
     */
    private val connections = mutableMapOf<UsbDeviceInfo, UsbEndpoint2>()

    /**
     * With SupervisorJob, a failing child coroutine does not cancel this scope or its other
     * children.
     */
    override val coroutineContext = dispatcher + SupervisorJob()

    /**
     * Runs after coroutineContext is initialised, which launchIn(this) in disconnectOnDetach
     * needs.
     */
    init {
        disconnectOnDetach()
    }

    /**
     * Each call asks the repository for a channel of attached devices and converts every wrapper
     * as it is collected.
     */
    override fun getDevices(): Flow<UsbDeviceInfo> = DeviceStream(usbHost.attachedDevices().receiveAsFlow())

    /**
     * Returns false when no connection can be made or when the write or its awaited result is
     * null.
     */
    override suspend fun sendData(device: UsbDeviceInfo, data: ByteArray): Boolean {
        return withContext(dispatcher) {
            connect(device)?.write(data)?.await() ?: false
        }
    }

    /**
     * Suspends until one chunk arrives; a closed channel removes the cached connection, so the
     * next call opens a new one.
     */
    override suspend fun readData(device: UsbDeviceInfo): ByteArray? {
        return withContext(dispatcher) {
            val connection = connect(device) ?: return@withContext null

            try {
                connection.getIncoming().receive()
            } catch (exception: ClosedReceiveChannelException) {
                disconnect(device)
                null
            }
        }
    }
    /**
     * Refreshes the repository before listing, so the result reflects devices present now; with
     * permittedOnly false, every listed device is kept.
     */
    override fun getConnectedDevices(permittedOnly: Boolean): List<UsbDeviceInfo> {
        usbHost.refresh()
        return usbHost.listDevices().filter {
            if (permittedOnly) {
                usbHost.hasPermission(it)
            } else true
        }
            .map { it.toUsbDeviceInfo() }
    }

    /**
     * The endpoint is flushed before it is removed; the log and analytics event fire only when an
     * entry was actually removed, so repeated or unknown disconnects stay silent.
     */
    override suspend fun disconnect(device: UsbDeviceInfo) {
        mutex.withLock {
            connections[device]?.flush()
            if (connections.remove(device) != null) {
                logger.info(message = "Connection is closed for device: $device")
                reportDisconnected()
            }
        }
    }

    /**
     * The returns inside withLock leave the whole function, and the lock is released on each of
     * them.
     */
    private suspend fun connect(device: UsbDeviceInfo): UsbEndpoint2? {
        mutex.withLock {
            connections[device]?.let { return it }

            val usbDevice = usbHost.listDevices().find { it.toUsbDeviceInfo() == device }
            if (usbDevice == null) {
                logger.warning(message = "Cannot find device: $device. Maybe disconnected?")
                return null
            }

            // The sequence is lazy, so mapping stops at the first usable interface: with interface
            // A having only IN and B having IN and OUT, A yields null and is skipped, and B is
            // chosen.
            val endpoints = usbDevice.getInterfaces()
                .asSequence()
                .map(InterfaceMapper)
                .mapNotNull(EndpointPairFinder)
                .firstOrNull()

            if (endpoints == null) {
                logger.warning(message = "Couldn't find any interface with read and write endpoints. Device: $device")
                return null
            }

            val (usbInterface, connection) = endpoints

            val handler = usbHost.openConnection(usbDevice)
            if (handler == null || !handler.claimInterface(usbInterface)) {
                // An interface another driver or app holds is not claimed: the opened device is closed.
                handler?.close()
                logger.warning(message = "Cannot connect to device: $device")
                return null
            }

            // The endpoint is cached only after a successful claim, so any failed attempt is
            // retried on the next send or read.
            connectionFactory.create(handler, connection)
                .also { connections[device] = it }
                .also { logger.info(message = "Connection is created for device: $device") }
                .let { return it }
        }
    }

    /**
     * Every detach event disconnects that device's cached endpoint; collection lasts until this
     * scope is cancelled.
     */
    private fun disconnectOnDetach() {
        DeviceFlow(usbHost.detachedDevices().receiveAsFlow())
            .onEach {
                logger.info(message = "Usb device: $it is detached, disconnecting")
                disconnect(it)
            }
            .launchIn(this)
    }

    /**
     * Sends a fixed event with an empty JSON payload.
     */
    private fun reportDisconnected() {
        analytics.track(
            EventRecord(
                "CardReader",
                "Usb",
                "Background",
                "Disconnected",
                JsonObject2()
            )
        )
    }

    /**
     * Keeps the interface next to its endpoint list, so the next step can return the interface to
     * claim.
     */
    private object InterfaceMapper : (UsbInterfaceWrapper) -> Pair<UsbInterfaceWrapper, List<UsbEndpointWrapper>> {
        override fun invoke(usbInterface: UsbInterfaceWrapper): Pair<UsbInterfaceWrapper, List<UsbEndpointWrapper>> {
            return usbInterface to usbInterface.getEndpoints()
        }
    }

    // Pairs an interface with a connection built from its first IN and first OUT endpoint, if it has both.
    private object EndpointPairFinder : (Pair<UsbInterfaceWrapper, List<UsbEndpointWrapper>>) -> Pair<UsbInterfaceWrapper, UsbConnection>? {
        override fun invoke(pair: Pair<UsbInterfaceWrapper, List<UsbEndpointWrapper>>): Pair<UsbInterfaceWrapper, UsbConnection>? {
            val (usbInterface, endpoints) = pair

            // If either direction is missing, null is returned, and mapNotNull in connect skips
            // this interface.
            val input = endpoints.find { it.getDirection() == UsbDirection.IN } ?: return null
            val output = endpoints.find { it.getDirection() == UsbDirection.OUT } ?: return null

            val connection = UsbConnection(usbInterface, input, output)
            return usbInterface to connection
        }

    }

    /**
     * Converts each wrapper to UsbDeviceInfo as it is emitted, without buffering; getDevices
     * returns this flow.
     */
    class DeviceStream(private val source: Flow<UsbDeviceWrapper>) : Flow<UsbDeviceInfo> {
        override suspend fun collect(collector: FlowCollector<UsbDeviceInfo>) {
            source.collect(DeviceStreamEmitter(collector))
        }

        class DeviceStreamEmitter(private val collector: FlowCollector<UsbDeviceInfo>) :
            FlowCollector<UsbDeviceWrapper> {

            override suspend fun emit(value: UsbDeviceWrapper) {
                collector.emit(value.toUsbDeviceInfo())
            }
        }
    }

    /**
     * Does the same mapping as DeviceStream and feeds the detach watcher.
     */
    class DeviceFlow(private val source: Flow<UsbDeviceWrapper>) : Flow<UsbDeviceInfo> {
        override suspend fun collect(collector: FlowCollector<UsbDeviceInfo>) {
            source.collect(DeviceFlowEmitter(collector))
        }

        class DeviceFlowEmitter(private val collector: FlowCollector<UsbDeviceInfo>) :
            FlowCollector<UsbDeviceWrapper> {

            override suspend fun emit(value: UsbDeviceWrapper) {
                collector.emit(value.toUsbDeviceInfo())
            }
        }
    }
}
