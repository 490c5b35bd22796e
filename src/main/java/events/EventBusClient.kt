/*
 * Declares an abstract client whose subclasses supply suspend operations for state, jobs, status,
 * settings, trips, meter and firmware, several declared to throw PrinterException, plus a
 * connection-state flow and a config. Each instance owns its own event bus: publish hands an event
 * to it and subscribe opens a per-type channel on it.
 */
package events

import app.datatypes.Model
import app.settings.Shift
import app.settings.EmptyShiftProgress
import app.settings.Meter
import app.settings.Money
import app.settings.Payment2
import app.settings.Tariff2
import kotlinx.coroutines.flow.Flow
import text.layout.TextDocument
import kotlin.reflect.KClass

abstract class EventBusClient {
    /**
     * Private to each instance, so subscribers only see events published through this same client
     * object.
     */
    private val bus = EventSubscriberManager()

    @Throws(PrinterException::class)
    abstract suspend fun getState(): Meter

    abstract suspend fun getPendingJobs(): Int

    @Throws(PrinterException::class)
    abstract suspend fun submitJob(payment: Payment2): app.settings.Trip

    @Throws(PrinterException::class)
    abstract suspend fun readStatus(id: Int): Shift

    @Throws(PrinterException::class)
    abstract suspend fun readSettings(start: Int, count: Int): Shift

    abstract suspend fun sendCommand(document: TextDocument)

    abstract suspend fun listPrinters(): Flow<EmptyShiftProgress>

    abstract suspend fun getShiftInfo(): gardaria.messages.ShiftBucketList

    /**
     * Returns once every matching subscriber's channel has taken the event; the channels are
     * unbounded, so this does not wait for consumers.
     */
    suspend fun publish(event: Event<Any>) {
        bus.onEvent(event = event)
    }

    abstract val connectionState: Flow<Boolean>

    abstract suspend fun getStatus(fresh: Boolean): Shift

    @Throws(PrinterException::class)
    abstract suspend fun query(tariff: Tariff2, distance: Money?): app.settings.ActiveTrip

    @Throws(PrinterException::class)
    abstract suspend fun performRequest(tariff: Tariff2, distance: Money?): Meter

    abstract suspend fun getMeter(refresh: Boolean = true, flush: Boolean = true): Meter

    abstract suspend fun getFirmware(refresh: Boolean = true): Model

    abstract val config: Config

    class Config(val enabled: Boolean)

    /**
     * The returned subscription keeps buffering events until it is unsubscribed.
     */
    fun <T : Any> subscribe(clazz: KClass<T>) = bus.subscribe(clazz = clazz)
}
