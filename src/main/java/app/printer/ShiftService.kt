package app.printer

import app.settings.Shift
import app.settings.EmptyShiftProgress
import app.settings.MeterStatus
import app.util.ActiveTripState
import app.logging.LoggerFactory2
import events.EventBusClient
import events.PrinterException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service for tracking the current state of the quanetro shift. The [shiftMutex] is
 * used to ensure that the functions on this class are atomic so that they don't
 * interfere with each other.
 */
class ShiftService(
        private val quanetroAPI: EventBusClient,
        private val scope: CoroutineScope
) : BaseService() {
    // Already completed; the public operations wait on it before touching the shift state
    private val job: Job = Job().apply { complete() }

    private val shiftMutex = Mutex()
    private var activeShiftSet: Boolean = false
    private var activeShift: Shift? = null
    private val activeShiftState = MutableStateFlow(ActiveTripState<Shift?>())
    private val activeShiftFlow: StateFlow<ActiveTripState<Shift?>> = activeShiftState.asStateFlow()

    /**
     * Gets called upon init, to fetch the current active shift
     */
    private suspend fun checkForActiveShift() {
        try {
            val shift = quanetroAPI.getStatus(false)
            setActiveShift(shift)
        } catch (e: PrinterException) {
            // On failure the state flow keeps its initial value and activeShiftSet stays false.
            LoggerFactory2.get().error(TAG, "Could not check for active shift. Defaulting to no active shift. Exception: $e")
        }
    }

    private suspend fun setActiveShift(newValue: Shift?) {
        // Only checks that someone holds the lock, not that this caller does; every caller must
        // hold shiftMutex.
        check(shiftMutex.isLocked) { "setActiveShift must be called with shiftMutex" }
        // activeShiftSet makes the first call always publish, even a null shift. Later repeats of
        // the same value are skipped.
        if (activeShift == newValue && activeShiftSet) return
        activeShift = newValue
        activeShiftSet = true
        activeShiftState.update { ActiveTripState(newValue) }
    }

    /**
     * Subscribes to shift updates to keep our state in sync with the quanetro.
     */
    private suspend fun startSubscribers() {
        val subscription = quanetroAPI.subscribe(Shift::class)
        try {
            for (event in subscription.events()) {
                val shiftStatus: Shift = event.obj
                shiftMutex.withLock {
                    // 0 stands for no active shift. A close event is applied even when its
                    // driverId doesn't match; an open event for the driver already active is
                    // ignored.
                    val activeChangedDriverId = activeShift?.driverId ?: 0
                    if (shiftStatus.endDate != null) {
                        if (activeChangedDriverId != shiftStatus.driverId) {
                            LoggerFactory2.get().warn(TAG, "Unknown shift closed. Out-of-sync with quanetro, expected driverId $activeChangedDriverId but got ${shiftStatus.driverId}.")
                        }
                        setActiveShift(null)
                    } else if (activeChangedDriverId != shiftStatus.driverId) {
                        LoggerFactory2.get().info(TAG, "Shift opened from quanetro using driver: ${shiftStatus.driverId}")
                        setActiveShift(shiftStatus)
                    }
                }
            }
        } finally {
            // Runs when the loop ends or the collecting coroutine is cancelled.
            subscription.unsubscribe()
        }
    }

    /**
     * Closes the active shift with the given driver. Fails if there is a trip active.
     */
    suspend fun closeShift(driverId: Int): Shift {
        job.join()
        return shiftMutex.withLock {
            if (activeShift == null) throw CloseShiftException.NoActiveShiftException
            // The local shift is cleared whether or not closing succeeded, unless a trip is active
            var tripActive = false
            try {
                try {
                    val currentMeterStatus = quanetroAPI.getState()
                    if (currentMeterStatus.status != MeterStatus.ForHire) {
                        // Only ForHire allows closing. This is not a PrinterException, so it
                        // passes through the inner catch unchanged.
                        tripActive = true
                        throw CloseShiftException.TripActiveException
                    }
                    quanetroAPI.readStatus(driverId)
                } catch (e: PrinterException) {
                    throw CloseShiftException.ApiException(e)
                }
            } finally {
                if (!tripActive) setActiveShift(null)
            }
        }
    }

    /**
     * Empties the stored shifts. The [shiftMutex] stays locked until the returned flow completes.
     */
    suspend fun emptyShifts(): Flow<EmptyShiftProgress> {
        // Checked before waiting on the job or touching the lock.
        if (!quanetroAPI.config.enabled) {
            throw EmptyShiftsException.UnsupportedEmptyShiftsException
        }
        job.join()
        // Checked without shiftMutex; with no stored shifts, a completed flow is returned and the
        // lock is never taken.
        if (!quanetroAPI.getShiftInfo().hasShifts) {
            return flow { emit(EmptyShiftProgress(isDone = true)) }
        }
        // Locked by hand rather than with withLock because the lock must outlive this call.
        // Callers must collect the returned flow so that onCompletion runs, on finish, error or
        // cancellation, and releases it.
        shiftMutex.lock()
        if (activeShift != null) {
            // The lock was taken by hand, so it must be released before throwing.
            shiftMutex.unlock()
            throw EmptyShiftsException.ActiveShiftException
        }
        return try {
            quanetroAPI.listPrinters().onCompletion { shiftMutex.unlock() }
        } catch (e: PrinterException) {
            // Reached only if emptyShifts() throws before returning a flow, so onCompletion will
            // never run and the lock is released here.
            shiftMutex.unlock()
            throw EmptyShiftsException.ApiException(e)
        }
    }

    suspend fun getActiveShift(): Shift? {
        job.join()
        shiftMutex.withLock {
            return activeShift
        }
    }

    fun getActiveShiftFlow(): StateFlow<ActiveTripState<Shift?>> = activeShiftFlow

    suspend fun init() {
        shiftMutex.withLock {
            checkForActiveShift()
        }
        LoggerFactory2.get().debug(TAG, "Initial fetch of active shift finished")
        // Started after the initial fetch so that quanetro events apply on top of the fetched
        // shift.
        scope.launch { startSubscribers() }
    }

    /**
     * Opens a shift with the given driver, from the given vehicle.
     */
    suspend fun openShift(driverId: Int, vehicleId: Int): Shift {
        job.join()
        return shiftMutex.withLock {
            if (activeShift != null) throw OpenShiftException.AlreadyOpenException
            try {
                quanetroAPI.readSettings(driverId, vehicleId).also {
                    // Stored only if readSettings succeeds; on a PrinterException the shift stays
                    // unset.
                    setActiveShift(it)
                }
            } catch (e: PrinterException) {
                throw OpenShiftException.ApiException(e)
            }
        }
    }

    companion object {
        private const val TAG = "ShiftService"
    }

    sealed class OpenShiftException(message: String) : Exception(message) {
        object AlreadyOpenException : OpenShiftException("Shift already open")
        class ApiException(apiException: PrinterException) : OpenShiftException("APIException: $apiException")
    }

    sealed class CloseShiftException(message: String) : Exception(message) {
        object NoActiveShiftException : CloseShiftException("No active shift")
        object TripActiveException : CloseShiftException("Can't close shift when a trip is active")
        class ApiException(apiException: PrinterException) : CloseShiftException("APIException: $apiException")
    }

    sealed class EmptyShiftsException(message: String) : Exception(message) {
        object ActiveShiftException : EmptyShiftsException("Can't empty shifts while a shift is active")
        object UnsupportedEmptyShiftsException : EmptyShiftsException("Empty shifts is unsupported on this quanetro")
        class ApiException(apiException: PrinterException) : EmptyShiftsException("APIException: $apiException")
    }
}
