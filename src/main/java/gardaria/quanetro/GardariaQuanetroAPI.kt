package gardaria.quanetro

import app.datatypes.Amount
import app.datatypes.Model
import app.datatypes.SimpleCommand
import app.dispatch.QuanetroClient
import app.dispatch.PrinterCommand
import app.dispatch.QuanetroEvent
import app.messages.ResponseFactory
import app.messages.SetPaymentTypeMessage
import app.messages.SetShiftEmptiedFlagMessage
import app.messages.ShiftEmptiedMessage
import app.messages.ShiftQueryMessage
import app.messages.ShiftVersionMessage
import app.settings.ActiveTrip
import app.settings.Shift
import app.settings.EmptyShiftProgress
import app.settings.Meter
import app.settings.Money
import app.settings.Payment2
import app.settings.Tariff2
import app.settings.Trip
import app.settings.QuanetroInformation
import app.dispatch.ConnectionStatus
import app.zenmelia.ConnectionConfig
import gardaria.messages.KeyEvent
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import app.util.Retry
import events.Event
import events.EventBusClient
import events.PrinterException
import gardaria.messages.AmountRecord
import gardaria.messages.DecimalPlaces
import gardaria.messages.EmptiedShifts
import gardaria.messages.GeneralInformation
import gardaria.messages.ShiftRecord
import gardaria.messages.OpenedShift
import gardaria.messages.ShiftBucketList
import gardaria.messages.TripDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import text.layout.TextDocument

/**
 * The Gardaria meter's API over its request/response client: shifts, trips, the meter reading,
 * printing, and emptying the stored shifts to the shift API. Events the meter sends on its own are
 * published on this client's bus (meter readings as [Meter], shifts as [Shift]).
 */
class GardariaQuanetroAPI(
    config: ConnectionConfig,
    apiClient: QuanetroClient,
    private val shiftUploader: ShiftUploader,
    private val scope: CoroutineScope,
) : EventBusClient(), GardariaEmptyShiftBehaviour.ShiftApi {
    private val client = QuanetroClientHelper(apiClient)

    /** The Gardaria meter keeps its shifts until they are emptied to the shift API. */
    override val config = Config(enabled = true)
    private val generalInformation = CachedValue<GeneralInformation> { requestGeneralInformation(false) }

    override val connectionState: Flow<Boolean> get() = client.connectionState()

    /** Reads the general information (retried once), then follows the meter's events and link. */
    suspend fun init() {
        val info = Retry.upTo<GeneralInformation>(1) { WaitForConnectionGeneralInfo(this, it)() }
            .requireValue(ThrowMissingGeneralInfo)
        generalInformation.value = info
        scope.launch {
            var previous: QuanetroEvent<SimpleCommand>? = null
            for (event in client.events()) {
                StartCoroutine(event, previous, this@GardariaQuanetroAPI)()
                previous = event
            }
        }
        scope.launch { StartConnectionListenersCoroutine(this@GardariaQuanetroAPI)() }
    }

    /** The meter link, whose connection state the listeners follow. */
    fun getClient(): QuanetroClient = client

    fun resetState() {
        generalInformation.value = null
    }

    suspend fun requestGeneralInformation(cached: Boolean): GeneralInformation =
        if (cached) generalInformation.getOrPut() else request(ResponseFactory.RgMessage())

    /** After the link comes back, the meter's general information is read again. */
    suspend fun resumeMeterCheck(connected: Boolean) {
        if (connected && generalInformation.value != null) {
            generalInformation.value = requestGeneralInformation(false)
        }
    }

    /** An event of the meter, as the bus's subscribers want it. */
    suspend fun publishEvent(event: QuanetroEvent<SimpleCommand>) {
        val data: Any = when (val message = event.messageData) {
            is AmountRecord -> message.toRecord(decimalDigits())
            is OpenedShift -> message.toResponse()
            else -> message
        }
        publish(Event(data, event.managed))
    }

    private suspend fun decimalDigits(): DecimalPlaces = generalInformation.getOrPut().moneyDecimalDigits!!

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T : SimpleCommand> request(command: PrinterCommand): T =
        client.queueMultiple(listOf(command)).responses.lastOrNull() as? T
            ?: throw PrinterException("No ${command.responseCommand} answer to ${command.requestCommand}")

    /** The keys pressed on the meter. */
    fun keyEvents(): Flow<KeyEvent> = subscribe(KeyEvent::class).events().receiveAsFlow().map { it.obj }

    /** The link's state: started, and connected with the meter answering. */
    fun statusUpdates(): Flow<ConnectionStatus> = client.connectionState().map {
        ConnectionStatus(isStarted = true, isConnected = it, hasResponse = it, printerOnline = it)
    }

    /** The meter's vehicle, driver, firmware and K constant, from its general information. */
    fun deviceInfoUpdates(): Flow<QuanetroInformation> = flow {
        val info = requestGeneralInformation(true)
        emit(QuanetroInformation(info.vehicleId!!, info.driverId!!.intValue(), info.firmware!!, "", "", info.quanetroKConstant.toString(), null))
    }

    /** Prints a copy of the last receipt. */
    suspend fun printReceipt() {
        client.queueNoResponse(ResponseFactory.ReceiptCopyMessage("1", ""))
    }

    override suspend fun getMeter(refresh: Boolean, flush: Boolean): Meter =
        request<AmountRecord>(ResponseFactory.RbFlagMessage()).toRecord(decimalDigits())

    override suspend fun getState(): Meter = getMeter(true, false)

    /** The number of the meter's current trip. */
    override suspend fun getPendingJobs(): Int = request<TripDetail>(ResponseFactory.RtMessage()).tripNumber!!.intValue()

    override suspend fun getFirmware(refresh: Boolean): Model =
        requestGeneralInformation(!refresh).firmware!!

    /** The meter's open shift. */
    override suspend fun getStatus(fresh: Boolean): Shift =
        request<OpenedShift>(ResponseFactory.IdMessage()).toResponse()

    /** Opens a shift for the driver, then reads it back. */
    override suspend fun readSettings(start: Int, count: Int): Shift {
        client.queueNoResponse(ResponseFactory.DriverNoMessage(start.toString()))
        return getStatus(true)
    }

    /** Closes the driver's shift: the meter's driver number is cleared. */
    override suspend fun readStatus(id: Int): Shift {
        val shift = getStatus(true)
        client.queueNoResponse(ResponseFactory.DriverNoMessage(""))
        return shift
    }

    override suspend fun sendCommand(document: TextDocument) {
        val encoder = ReceiptEncoder()
        document.render(encoder)
        client.queueMultiple(
            listOf(ResponseFactory.SrMessage(), ResponseFactory.SdDataMessage(0x01, 0x00, encoder.buildPrintData().toByteArray()))
        )
    }

    /** Starts a trip: the tariff's key, and for a fixed-price tariff the price. */
    override suspend fun query(tariff: Tariff2, distance: Money?): ActiveTrip {
        selectTariff(tariff, distance)
        return ActiveTrip(getPendingJobs(), getMeter(true, false))
    }

    /** Changes the running trip's tariff (and fixed price). */
    override suspend fun performRequest(tariff: Tariff2, distance: Money?): Meter {
        selectTariff(tariff, distance)
        return getMeter(true, false)
    }

    private suspend fun selectTariff(tariff: Tariff2, fixedPrice: Money?) {
        val commands = mutableListOf<PrinterCommand>(ResponseFactory.KeyPressMessage(tariff.toPrinterCode()))
        if (fixedPrice != null) commands += ResponseFactory.FreeFormMessage(fixedPrice.withScale(2).amount.toPlainString())
        client.queueMultiple(commands)
    }

    override suspend fun submitJob(payment: Payment2): Trip {
        val type = when (payment) {
            is Payment2.PrepaidBadgePayment -> SetPaymentTypeMessage.PaymentType2.Invoice
            is Payment2.ZeroTipPayment -> SetPaymentTypeMessage.PaymentType2.NoShow
            else -> SetPaymentTypeMessage.PaymentType2.Cash
        }
        client.queueNoResponse(SetPaymentTypeMessage(paymentType = type.code))
        return Trip.fromTripDetail(request(ResponseFactory.RtMessage()), decimalDigits())
    }

    override suspend fun getShiftInfo(): ShiftBucketList = getBucketList()

    override suspend fun listPrinters(): Flow<EmptyShiftProgress> =
        GardariaEmptyShiftBehaviour(this, scope).emptyClosedShiftsWithShiftList()

    override suspend fun getBucketList(): ShiftBucketList = request(ShiftVersionMessage())

    override suspend fun getClosedShiftIds(): EmptiedShifts = request(ShiftEmptiedMessage())

    /** A shift counts as closed once its bucket is emptied. */
    override suspend fun isShiftClosed(shiftId: Amount): Boolean {
        val index = getBucketList().buckets.indexOf(shiftId)
        return index < 0 || !getClosedShiftIds().hasShiftData(index)
    }

    override suspend fun downloadShiftData(demandIdx: Byte): ShiftRecord =
        request(ShiftQueryMessage(version = demandIdx))

    override suspend fun uploadShiftData(shiftRecord: ShiftRecord?) {
        try {
            when (shiftRecord) {
                is ShiftRecord.LongShiftRecord -> shiftUploader.uploadShiftSummary(shiftRecord)
                is ShiftRecord.ShortShiftRecord -> shiftUploader.uploadShift(
                    shiftRecord, generalInformation.getOrPut().vehicleId!!, "", ""
                )
                null -> throw GardariaEmptyShiftBehaviour.ShiftException.ShiftTransportException("No shift data")
            }
        } catch (e: QuanetroException) {
            throw GardariaEmptyShiftBehaviour.ShiftException.ApiFailureException("Shift upload failed", e)
        }
    }

    override suspend fun clearShiftData(page: Byte) {
        client.queueNoResponse(SetShiftEmptiedFlagMessage(flag = page))
    }
}
