package app.syririo

import android.content.Context
import app.dispatch.ConnectionChanged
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

    override fun observeState(): StateFlow<ConnectionChanged> = delegate.observeState()

    override fun observeEvents(): ReceiveChannel<ActiveTrip?> = delegate.observeEvents()

    public override fun getTimeoutMillis(): Long = delegate.getTimeoutMillis()

    override suspend fun fetchStatusSnapshot(): Flow<EmptyShiftProgress> = delegate.fetchStatusSnapshot()

    override suspend fun fetchStatusById(id: Int): Shift = delegate.fetchStatusById(id)

    /**
     * This apiKey is passed on as its own argument and is separate from gardariaShiftAPIKey given
     * to the constructor.
     */
    override suspend fun initialize(context: Context, apiKey: String) =
        delegate.initialize(context, apiKey)

    override suspend fun sendMessage(document: TextDocument) = delegate.sendMessage(document)

    override suspend fun execute(
        tariff: Tariff2,
        amount: Money
    ): ActiveTrip = delegate.execute(tariff, amount)

    override suspend fun setEnabled(enabled: Boolean) =
        delegate.setEnabled(enabled)

    override suspend fun requestInfo(payment: Payment2) = delegate.requestInfo(payment)

    override fun getMessages(): ReceiveChannel<Shift?> = delegate.getMessages()

    override suspend fun getStatus() = delegate.getStatus()

    /**
     * Named arguments follow the type the caller holds: force/silent here, upload/poll on
     * QuanetroApi. Values are bound by position.
     */
    override suspend fun fetchStatus(force: Boolean, silent: Boolean) = delegate.fetchStatus(force, silent)

    override fun observeProgress(): StateFlow<QuanetroInformation?> = delegate.observeProgress()

    override suspend fun queryRange(from: Int, to: Int) = delegate.queryRange(from, to)

    override val isReady: Boolean get() = delegate.isReady

    override suspend fun dispatch(tariff: Tariff2, amount: Money?) = delegate.dispatch(tariff, amount)

    override suspend fun fetchResult() = delegate.fetchResult()

    override fun getStore(): app.zenmelia.StoreState = delegate.getStore()
}
