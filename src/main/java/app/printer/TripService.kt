/*
 * Keeps an in-memory view of the current trip in step with a meter reached through an event bus
 * client, and publishes it as a state flow. init reads the meter once under activeTripMutex, then
 * launches a subscriber that passes each newer meter message through createActiveTrip and
 * applyActiveTripState. startTrip, changeTariff, stopTrip and endTrip each hold the same mutex
 * while they call the client and change state, so replies and pushed messages are applied one at a
 * time. Meter message ids order all updates, and any id not above lastMessageId is dropped.
 */
package app.printer

import app.util.ActiveTripState
import app.logging.LoggerFactory2 as LoggerFactory
import app.settings.ActiveTrip
import app.settings.Meter
import app.settings.MeterStatus
import app.settings.Money
import app.settings.Payment2
import app.settings.Tariff2
import app.settings.Trip
import events.EventBusClient
import events.PrinterException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TripService(
    private val quanetroApi: EventBusClient,
    private val shiftService: ShiftService,
    private val scope: CoroutineScope,
) : PrinterBase() {
    /**
     * Becomes true on the first applied state, even when that state is null, so the first update
     * is published even if it equals the initial null trip; endTrip leaves it true.
     */
    private var hasActiveTrip: Boolean = false
    private var activeTrip: ActiveTrip? = null
    private val activeTripMutex: Mutex = Mutex()
    /**
     * Starts at -1 so that init's fallback id of 0 is accepted: with no counting meter, 0 > -1,
     * the null state is applied and lastMessageId becomes 0.
     */
    private var lastMessageId: Int = -1;
    private val activeTripState = MutableStateFlow<ActiveTripState<ActiveTrip>>(
        ActiveTripState()
    )

    companion object {}

    open class TripException(msg: String) : Exception(msg) {
        object NoActiveTripException : TripException("No active trip")
        object NoActiveShiftException : TripException("No active shift")
        class ApiException(e: PrinterException) : TripException("APIException: $e")
    }

    sealed class StartTripException(message: String) : Exception(message) {
        object TripAlreadyStartedException : StartTripException("Trip already started")
        class StartTripApiException(e: PrinterException) : StartTripException("APIException: $e")
        object StartTripNoShiftException : StartTripException("No active shift")
    }

    sealed class StopTripException(message: String) : Exception(message) {
        object TripNeedsStopException : StopTripException("Trip needs to be stopped in order to end it.")
        object StopTripNoActiveTripException : StopTripException("No active trip")
        object StopTripNoShiftException : StopTripException("No active shift")
        class StopTripApiException(e: PrinterException) : StopTripException("APIException: $e")
    }

    val activeTripFlow = activeTripState.asStateFlow()

    /**
     * Returns null when the meter is not counting. Otherwise it keeps the current trip and swaps
     * in the new meter, and it asks for pending jobs only when no trip exists yet; errors from
     * that call reach the caller.
     */
    private suspend fun createActiveTrip(meter: Meter): ActiveTrip? {
        if (!meter.status.countingMode) {
            return null
        }

        return activeTrip?.copy(meter = meter)
            ?: ActiveTrip(quanetroApi.getPendingJobs(), meter)
    }

    /**
     * The isLocked check only proves that some holder has the mutex. A failed meter read, a failed
     * trip build and a non-counting meter all return null, so callers cannot tell them apart.
     */
    private suspend fun fetchActiveTrip(): ActiveTrip? {
        if (!activeTripMutex.isLocked) {
            throw IllegalStateException("fetchActiveTrip must be called with with activeTripMutex")
        }

        val meter = try {
            quanetroApi.getMeter(true, false)
        } catch (e: PrinterException) {
            LoggerFactory.get()
                .error(tag = "TripService", "Could not check current meter status. Defaulting to available.")
            return null
        }

        var tempActiveTrip: ActiveTrip? = null

        try {
            tempActiveTrip = createActiveTrip(meter)
        } catch (e: PrinterException) {
            LoggerFactory.get().error(tag = "TripService", "Error creating active trip. Exception: $e")
        }

        return tempActiveTrip
    }

    private suspend fun startSubscribers() {
        val sub = quanetroApi.subscribe(Meter::class)

        try {
            for (message in sub.events()) {
                activeTripMutex.withLock {
                    // This early filter saves building a trip for stale messages;
                    // applyActiveTripState repeats the check.
                    if (message.obj.messageId > lastMessageId) {
                        updateActiveTrip(message.obj)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception, cancellation included, ends the loop, and nothing in this class
            // launches the subscriber again.
            LoggerFactory.get().info(tag = "TripService", "TripService: Subscriber ended: \n $e \n ${e.printStackTrace()}")
        } finally {
            // Runs on every exit path, so the subscription is released whether the stream ends or
            // fails.
            sub.unsubscribe()
        }
    }

    /**
     * The id check comes before the equality check, so an unchanged trip still advances
     * lastMessageId. With lastMessageId 5, message 5 is dropped; message 6 carrying the same trip
     * sets lastMessageId to 6 and emits nothing.
     */
    private suspend fun applyActiveTripState(newActiveTrip: ActiveTrip?, messageId: Int) {
        if (!activeTripMutex.isLocked) {
            LoggerFactory.get().info(tag = "TripService", "Mutex isn't locked")
            throw IllegalStateException("updateActiveTrip must be called with activeTripMutex")
        }
        if (lastMessageId >= messageId) {
            LoggerFactory.get().info(
                tag = "TripService",
                "Old messageID, discarding active trip update for messageID ${messageId}, lastTripMessageID: $lastMessageId"
            )
            return
        }
        lastMessageId = messageId
        if (activeTrip == newActiveTrip && hasActiveTrip) {
            return
        }

        activeTrip = newActiveTrip
        hasActiveTrip = true
        activeTripState.update { ActiveTripState(newActiveTrip) }
    }

    private suspend fun applyTripUpdate(activeTrip: ActiveTrip) {
        applyActiveTripState(activeTrip, activeTrip.meter.messageId)
    }

    private suspend fun updateActiveTrip(meter: Meter) {
        var activeTrip = createActiveTrip(meter)
        applyActiveTripState(activeTrip, meter.messageId)
    }

    /**
     * The shift check runs before the lock is taken. If the query fails, the current meter is read
     * instead, and a null result rethrows the failure. When the returned meter's id is not newer
     * than lastMessageId, the flow is not updated, but the trip is still returned.
     */
    suspend fun startTrip(tariff: Tariff2, fixedPrice: Money?): ActiveTrip {
        shiftService.getActiveShift() ?: throw StartTripException.StartTripNoShiftException

        return activeTripMutex.withLock {
            if (activeTrip != null) {
                throw StartTripException.TripAlreadyStartedException
            }

            val newActiveTrip = try {
                quanetroApi.query(tariff, fixedPrice)
            } catch (e: PrinterException) {
                LoggerFactory.get().error(tag = "TripService", "Start trip quanetroException $e. Fallback to fetching active trip. \n${e.stackTraceToString()}")
                fetchActiveTrip() ?: throw StartTripException.StartTripApiException(e)
            }

            applyTripUpdate(newActiveTrip)

            return@withLock newActiveTrip
        }
    }

    /**
     * Tariff and price are checked against each other before locking. No request is sent when both
     * already match the active meter, and only PrinterException is wrapped.
     */
    suspend fun changeTariff(tariff: Tariff2, fixedPrice: Money?) {
        if (!tariff.isFixedPrice && fixedPrice != null) {
            throw TripException("Rolling tariff can't have a fixed price")
        }

        if (tariff.isFixedPrice && fixedPrice == null) {
            throw TripException("Fixed price tariff must have a fixed price")
        }

        activeTripMutex.withLock {
            val t = activeTrip ?: throw TripException.NoActiveTripException

            if (t.meter.tariff != tariff || fixedPrice != t.meter.farePrice) {
                try {
                    val updatedMeter = quanetroApi.performRequest(tariff, fixedPrice)
                    updateActiveTrip(updatedMeter)
                } catch (e: PrinterException) {
                    throw TripException.ApiException(e)
                }
            }
        }
    }

    /**
     * The meter from getState goes through the usual update. If it is no longer in counting mode,
     * the active trip becomes null, and the meter is returned either way.
     */
    suspend fun stopTrip(): Meter {
        shiftService.getActiveShift() ?: throw TripException.NoActiveShiftException

        return activeTripMutex.withLock {
            if (activeTrip == null) {
                throw TripException.NoActiveTripException
            }

            if (activeTrip!!.meter.status == MeterStatus.Stopped) {
                throw TripException("Meter is already stopped")
            }

            val stateMeter = try {
                quanetroApi.getState()
            } catch (e: PrinterException) {
                throw TripException.ApiException(e)
            }

            updateActiveTrip(stateMeter)

            return@withLock stateMeter
        }
    }

    /**
     * Ending needs an active shift and a meter already in the Stopped state. If submitJob throws,
     * the trip and the flow are left unchanged.
     */
    suspend fun endTrip(payment: Payment2): Trip {
        shiftService.getActiveShift() ?: throw StopTripException.StopTripNoShiftException

        return activeTripMutex.withLock {
            val tempTrip = activeTrip ?: throw StopTripException.StopTripNoActiveTripException

            if (tempTrip.meter.status != MeterStatus.Stopped)
                throw StopTripException.TripNeedsStopException

            try {
                val result = quanetroApi.submitJob(payment)
                // Clears the active trip directly; the trip id is not a meter message id, so it
                // does not take part in message ordering.
                activeTrip = null
                hasActiveTrip = true
                activeTripState.update { ActiveTripState(null) }

                return@withLock result
            } catch (e: PrinterException) {
                throw StopTripException.StopTripApiException(e)
            }
        }
    }

    /**
     * Taking the lock means the read waits for any start, change, stop or end that is still
     * running.
     */
    suspend fun getActiveTrip(): ActiveTrip? {
        return activeTripMutex.withLock {
            activeTrip
        }
    }

    /**
     * The initial fetch falls back to message id 0 when there is no trip. The subscriber starts
     * only after that state is applied, so pushed messages with ids no newer than the fetched
     * meter are discarded.
     */
    override suspend fun init() {
        activeTripMutex.withLock {
            val fetchedTrip = fetchActiveTrip()
            val messageId = fetchedTrip?.meter?.messageId ?: 0

            applyActiveTripState(fetchedTrip, messageId)
        }

        LoggerFactory.get().info(tag = "TripService", "Initial fetch of active trip finished")

        scope.launch { startSubscribers() }
    }
}
