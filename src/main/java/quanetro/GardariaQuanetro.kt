/*
 * Connects a taximeter over Bluetooth and exposes it through the Taximeter interface. initialize
 * picks a transport from the device type, wraps it in a request queue and protocol client, and
 * hands that to init. init starts the connector and launches collectors that copy the connector's
 * flows into local state flows and conflated broadcast channels for observers. Every trip, shift,
 * print and meter call resolves its service through getters that throw PrinterOfflineException
 * when the connector, session or services are missing, so these calls work only between a
 * successful initialize and disconnect.
 */
package quanetro

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.cabonline.sdk.ble.BleProtocol
import app.util.ActiveTripState
import common.LogEntry
import app.logging.LoggerFactory2
import app.logging.TagLogger as Logger
import app.zenmelia.ConnectionConfig
import app.zenmelia.ConnectionMode
import app.zenmelia.QuanetroCore as Connector
import app.zenmelia.QuanetroEnvironment as ConnectorConfig
import app.zenmelia.QuanetroServices as Services
import app.zenmelia.QuanetroVendor as TaximeterType
import app.syririo.BluetoothQuanetroConnection as BluetoothConnection
import core.MeterStatus
import app.syririo.QuanetroApi as Taximeter
import app.syririo.QuanetroApi.QuanetroException as TaximeterException
import events.PrinterException.PrinterOfflineException
import app.binary.PacketProtocol as ClassicTransport
import app.binary.DefaultQuanetroClient as GardariaProtocol
import app.binary.MessageFactory
import gardaria.messages.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import gardaria.quanetro.GardariaQuanetroAPI
import gardaria.quanetro.EnvironmentApiConfig as SdkInfo
import app.settings.QuanetroInformation as DeviceInfo
import app.settings.EmptyShiftProgress
import app.settings.Payment2
import app.settings.Meter
import app.settings.Tariff2
import app.settings.Money
import app.settings.Shift
import app.settings.ActiveTrip
import app.settings.Trip
import text.layout.TextDocument
import app.dispatch.ConnectionStatus
import app.dispatch.HexEncoder
import app.dispatch.QuanetroClient
import app.dispatch.RequestResponseDispatcher as RequestQueue
import app.dispatch.MeterTransport
import app.printer.PrinterService
import app.printer.ShiftService
import app.printer.PrinterStatusSource as StatusService
import app.printer.TripService
import events.PrinterException

class GardariaQuanetro(
    gardariaShiftAPIKey: String,
    private val testMode: Boolean,
) : Taximeter {
    private val apiKey = gardariaShiftAPIKey

    /**
     * Created in init and cancelled and cleared in disconnect or on a failed init; it is also the
     * scope QuanetroLogger launches into.
     */
    private var scope: CoroutineScope? = null
    /**
     * activeConnector throws PrinterOfflineException if this is null, so every getter below fails
     * the same way.
     */
    private var connector: Connector? = Connector()
    private var mode = ConnectionMode.Simple
    private var timeoutMillis = 2000L
    /**
     * Set from the status service's readyFlow and reset to false on disconnect; isReady reads
     * stateFlow instead.
     */
    private val connectedState = MutableStateFlow(false)
    private val events = MutableSharedFlow<LogEntry>()
    private val eventChannel = events.asSharedFlow()
    /**
     * Receives this instance so it can reach scope and events when it does not log directly.
     */
    private val logger = QuanetroLogger(this)
    private val stateFlow = MutableStateFlow(ConnectionStatus())
    private val statusFlow = stateFlow.asStateFlow()
    private val tripsState = MutableStateFlow(ActiveTripState<Shift?>())
    private val activeTripState = MutableStateFlow(ActiveTripState<ActiveTrip>())
    private val deviceState = MutableStateFlow<DeviceInfo?>(null)
    /**
     * With replay 0, subscribers see only keys pressed after they subscribe. The one-slot buffer
     * with DROP_OLDEST means tryEmit never fails: a slow collector keeps only the newest pending
     * key.
     */
    private val keyboardEvents = MutableSharedFlow<KeyEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // Conflated channels: subscribers only see the latest value
    private val tripEvents = BroadcastChannel<Shift?>(Channel.CONFLATED)
    private val activeTripEvents = BroadcastChannel<ActiveTrip?>(Channel.CONFLATED)
    /**
     * Seeded with null so a subscriber has a value before the first status update arrives.
     */
    private val meterEvents = BroadcastChannel<MeterStatus?>(Channel.CONFLATED).apply {
        trySendBlocking(null)
    }
    /**
     * Seeded with false so readiness reads as not connected until a status update says otherwise.
     */
    private val readyChannel = BroadcastChannel<Boolean>(Channel.CONFLATED).apply {
        trySend(false)
    }

    /**
     * Shared SDK info, returned by the connector config's sdkInfo.
     */
    private val sdk = SdkInfo("sdk-1.3.0", gardariaShiftAPIKey, testMode)

    override fun observeState(): StateFlow<ConnectionStatus> = statusFlow

    /**
     * Each call opens a new subscription that the caller must cancel. A conflated broadcast
     * channel hands a new subscriber its most recent element first.
     */
    override fun observeEvents(): ReceiveChannel<ActiveTrip?> {
        return activeTripEvents.openSubscription()
    }

    override fun getTimeoutMillis(): Long = timeoutMillis

    /**
     * Only obtaining the Flow runs on IO; where its collection runs depends on how the flow is
     * built.
     */
    override suspend fun emptyShifts(): Flow<EmptyShiftProgress> = withContext(Dispatchers.IO) {
        shift.emptyShifts()
    }

    override suspend fun closeShift(id: Int): Shift = withContext(Dispatchers.IO) {
        shift.closeShift(id)
    }

    @SuppressLint("MissingPermission")
    override suspend fun initialize(context: Context, deviceAddress: String) {
        try {
            val state = MessageFactory()
            val device = findDevice(context, deviceAddress)

            // The device is non-null in every branch except null, so the !! below cannot fail on a
            // missing device.
            val transport: MeterTransport = when (device?.type) {
                // Dual-mode devices use the classic transport, which shares the MessageFactory
                // state with the protocol client built below.
                BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_DUAL -> {
                    Log.d("GardariaQuanetro", "Device: DEVICE_TYPE_CLASSIC")
                    ClassicTransport(BluetoothConnection(device!!), HexEncoder(), state)
                }

                BluetoothDevice.DEVICE_TYPE_LE -> {
                    val protocol = try {
                        Log.d("GardariaQuanetro", "Device: DEVICE_TYPE_LE")
                        BleProtocol(context, device!!)
                    } catch (e: NoClassDefFoundError) {
                        // The BLE library is not available at runtime
                        throw TaximeterException.BleNotSupportedException()
                    }
                    // BleProtocol is used through the MeterTransport interface from here on.
                    protocol as MeterTransport
                }

                BluetoothDevice.DEVICE_TYPE_UNKNOWN -> {
                    // An unknown type on an unpaired device is reported as a pairing problem; a
                    // paired one as an unsupported type.
                    if (device!!.bondState == BluetoothDevice.BOND_NONE) {
                        throw TaximeterException.BluetoothNotPairedException()
                    } else {
                        throw TaximeterException.ConnectFailedException("Unknown bluetooth device type.")
                    }
                }

                null -> {
                    throw TaximeterException.ConnectFailedException("Could not get BluetoothDevice: $deviceAddress")
                }

                else -> {
                    throw TaximeterException.ConnectFailedException("Bluetooth device type not supported: ${device!!.type}")
                }
            }

            // The queue and the protocol client both run on the connector's session scope.
            val queue = RequestQueue(RequestQueue.ProtocolTransport(transport), activeConnector.sessionScope)
            val connectorScope = activeConnector.sessionScope
            init(GardariaProtocol(transport, queue, state, connectorScope))
        } catch (e: SecurityException) {
            throw TaximeterException.MissingPermissionsException(e)
        } catch (e: Exception) {
            // QuanetroExceptions thrown above pass through unchanged. Anything else, such as an
            // invalid address rejected by getRemoteDevice, becomes ConnectionFailed.
            if (e is TaximeterException) {
                throw e
            } else {
                throw TaximeterException.ConnectFailedException(cause = e)
            }
        }
    }

    /**
     * Routes log lines either to the shared LoggerFactory2 logger or into this quanetro's events
     * flow.
     */
    class QuanetroLogger(
        private val quanetro: GardariaQuanetro,
    ) : Logger {
        private var ready: Boolean = true
        private val delegate = LoggerFactory2.logger

        override fun log(level: Logger.Level, tag: String, message: String) {
            if (ready) {
                delegate.log(level, tag, message)
            } else {
                // While ready is false, entries go to events through the quanetro's scope. With
                // no scope, as before init or after disconnect, the entry is silently dropped.
                quanetro.scope?.launch {
                    quanetro.events.emit(LogEntry(level, tag, message))
                }
            }
        }
    }

    override suspend fun print(document: TextDocument) {
        withContext(Dispatchers.IO) {
            printer.print(document)
        }
    }

    override suspend fun startTrip(tariff: Tariff2, amount: Money): ActiveTrip =
        withContext(Dispatchers.IO) {
            trip.startTrip(tariff, amount)
        }

    /**
     * If no session exists, meter throws PrinterOfflineException before the pause, and shutdown is
     * never reached.
     */
    override suspend fun disconnect(printReceipt: Boolean) {
        if (printReceipt) {
            meter.printReceipt()
            delay(1000)
        }

        disconnect()
    }

    override suspend fun endTrip(payment: Payment2): Trip =
        withContext(Dispatchers.IO) {
            trip.endTrip(payment)
        }

    override fun getMode() = mode

    override fun observeShifts(): ReceiveChannel<Shift?> {
        return tripEvents.openSubscription()
    }

    override suspend fun stopTrip(): Meter = withContext(Dispatchers.IO) {
        trip.stopTrip()
    }

    override suspend fun fetchStatus(start: Boolean, totalFare: Boolean): Meter =
        withContext(Dispatchers.IO) {
            meter.getMeter(start, totalFare)
        }

    override fun observeInfo(): StateFlow<DeviceInfo?> = deviceState.asStateFlow()

    override suspend fun openShift(driverId: Int, vehicleId: Int): Shift = withContext(Dispatchers.IO) {
        shift.openShift(driverId, vehicleId)
    }

    /**
     * Reflects the last status pushed into stateFlow, which disconnect resets to a default
     * ConnectionStatus.
     */
    override val isReady: Boolean get() = observeState().value.isConnected

    override suspend fun changeTariff(tariff: Tariff2, amount: Money?) {
        withContext(Dispatchers.IO) {
            trip.changeTariff(tariff, amount)
        }
    }

    override suspend fun getActiveTrip(): ActiveTrip = withContext(Dispatchers.IO) {
        // A null active trip becomes NoActiveTripException rather than a null result.
        trip.getActiveTrip() ?: throw TripService.TripException.NoActiveTripException
    }

    /**
     * The connector shuts down before the scope is cancelled. If shutdown throws, the collectors
     * keep running and no state is reset.
     */
    private suspend fun disconnect() {
        activeConnector.shutdown()

        scope?.cancel()
        scope = null

        connectedState.value = false
        // Observers of these flows see defaults, while the broadcast channels keep their last sent
        // values.
        stateFlow.value = ConnectionStatus()
        tripsState.value = ActiveTripState()
        activeTripState.value = ActiveTripState()
        deviceState.value = null
    }

    private suspend fun findDevice(context: Context, address: String): BluetoothDevice? {
        // From API 23 the adapter comes from BluetoothManager, and below that from the static
        // default adapter.
        val adapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (context.getSystemService(BluetoothManager::class.java) as BluetoothManager).adapter
        } else {
            BluetoothAdapter.getDefaultAdapter()
        }
        // Checked before address lookup so a disabled radio is reported as
        // BluetoothDisabledException instead of a connect failure.
        if (!adapter.isEnabled) {
            throw TaximeterException.BluetoothDisabledException()
        }
        return adapter.getRemoteDevice(address)
    }

    private suspend fun init(
        protocol: QuanetroClient,
    ) {
        // Presents this instance to the connector as its ConnectionConfig, with the Gardaria
        // vendor type, the shared SDK info and this logger.
        val connectorConfig = object : ConnectorConfig {
            private val testMode = this@GardariaQuanetro.testMode
            private val apiKey = this@GardariaQuanetro.apiKey
            private val sdkVersion = "sdk-1.3.0"

            override fun type() = TaximeterType.Gardaria

            override fun sdkInfo(): SdkInfo = sdk

            override val config: ConnectionConfig
                get() = this@GardariaQuanetro

            override val logger: Logger
                get() = this@GardariaQuanetro.logger
        }

        // A plain Job, not a supervisor, so an exception in any collector below cancels the scope
        // and all the other collectors.
        val curScope = CoroutineScope(Job() + Dispatchers.IO)
        // Stored before the connector starts, so the logger can launch into it during startup.
        this.scope = curScope

        try {
            activeConnector.init(connectorConfig, protocol)
        } catch (e: PrinterException) {
            curScope.cancel()
            scope = null
            throw TaximeterException.ConnectFailedException("Connection rejected by the meter")
        } catch (e: Exception) {
            curScope.cancel()
            scope = null
            throw TaximeterException.CoreInitFailedException(e)
        }

        curScope.launch {
            status.readyFlow.collect {
                connectedState.value = it
            }
        }

        curScope.launch {
            meter.keyEvents().collect {
                Log.d("GardariaQuanetro", "KeyboardFlow: $it")
                keyboardEvents.tryEmit(it)
            }
        }

        // The state flow is updated before the channel send; sending to a conflated channel does
        // not suspend, it replaces any unread value.
        curScope.launch {
            shift.getActiveShiftFlow().collect {
                tripsState.value = it
                tripEvents.send(it.data)
            }
        }

        curScope.launch {
            trip.activeTripFlow.collect {
                activeTripState.value = it
                activeTripEvents.send(it.data)
            }
        }

        // Each update fans out to three places. For example, isConnected true with printerOnline
        // false gives readyChannel true and meterEvents MeterStatus(false), while isConnected
        // false gives readyChannel false and meterEvents null.
        curScope.launch {
            meter.statusUpdates().collect {
                stateFlow.emit(it)
                readyChannel.trySend(it.isConnected)
                if (it.isConnected) {
                    meterEvents.trySend(MeterStatus(it.printerOnline))
                } else {
                    meterEvents.trySend(null)
                }
            }
        }

        curScope.launch {
            meter.deviceInfoUpdates().collect {
                deviceState.value = it
            }
        }
    }

    /**
     * Resolved on every access rather than cached, so the calls follow the connector's current
     * services and throw once they are gone.
     */
    private val printer: PrinterService
        get() =
            services.printer

    private val shift: ShiftService
        get() =
            services.shift

    /**
     * The live session from the connector; null there becomes PrinterOfflineException.
     */
    private val meter: GardariaQuanetroAPI
        get() =
            activeConnector.session ?: throw PrinterOfflineException()

    private val activeConnector: Connector
        get() =
            connector ?: throw PrinterOfflineException()

    private val trip: TripService
        get() =
            services.trip

    /**
     * The status service is the connector's vehicle service.
     */
    private val status: StatusService
        get() =
            services.vehicle

    private val services: Services
        get() =
            activeConnector.services ?: throw PrinterOfflineException()

    companion object
}
