package app.syririo

import android.content.Context
import app.dispatch.ConnectionStatus
import app.settings.ActiveTrip
import app.settings.Shift
import app.settings.EmptyShiftProgress
import app.settings.Money
import app.settings.Payment2
import app.settings.Tariff2
import app.settings.QuanetroInformation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import quanetro.GardariaQuanetro
import text.layout.TextDocument
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Implements QuanetroApi by forwarding every call to one GardariaQuanetro. It adds no state or
 * logic of its own.
 */
class QuanetroDelegate(
    private val gardariaShiftAPIKey: String,
    private val useSandbox: Boolean
) : QuanetroApi {

    /**
     * Built once, at construction, from the shift API key and the sandbox flag. It lives as long
     * as this object.
     */
    private val delegate = GardariaQuanetro(gardariaShiftAPIKey, useSandbox)

    override fun observeState(): StateFlow<ConnectionStatus> = delegate.observeState()

    override fun observeEvents(): ReceiveChannel<ActiveTrip?> = delegate.observeEvents()

    public override fun getTimeoutMillis(): Long = delegate.getTimeoutMillis()

    override suspend fun emptyShifts(): Flow<EmptyShiftProgress> = delegate.emptyShifts()

    override suspend fun closeShift(id: Int): Shift = delegate.closeShift(id)

    /**
     * This deviceAddress is passed on as its own argument and is separate from gardariaShiftAPIKey given
     * to the constructor.
     */
    override suspend fun initialize(context: Context, deviceAddress: String) =
        delegate.initialize(context, deviceAddress)

    override suspend fun print(document: TextDocument) = delegate.print(document)

    override suspend fun startTrip(
        tariff: Tariff2,
        amount: Money
    ): ActiveTrip = delegate.startTrip(tariff, amount)

    override suspend fun disconnect(printReceipt: Boolean) =
        delegate.disconnect(printReceipt)

    override suspend fun endTrip(payment: Payment2) = delegate.endTrip(payment)

    override fun observeShifts(): ReceiveChannel<Shift?> = delegate.observeShifts()

    override suspend fun stopTrip() = delegate.stopTrip()

    /**
     * Named arguments follow the type the caller holds: force/silent here, upload/poll on
     * QuanetroApi. Values are bound by position.
     */
    override suspend fun fetchStatus(force: Boolean, silent: Boolean) = delegate.fetchStatus(force, silent)

    override fun observeInfo(): StateFlow<QuanetroInformation?> = delegate.observeInfo()

    override suspend fun openShift(driverId: Int, vehicleId: Int) = delegate.openShift(driverId, vehicleId)

    override val isReady: Boolean get() = delegate.isReady

    override suspend fun changeTariff(tariff: Tariff2, amount: Money?) = delegate.changeTariff(tariff, amount)

    override suspend fun getActiveTrip() = delegate.getActiveTrip()

    override fun getMode(): app.zenmelia.ConnectionMode = delegate.getMode()
}
