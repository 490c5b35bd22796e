package app.gardaria

import android.content.Context
import app.dispatch.ConnectionChanged
import app.printer.ShiftService
import app.settings.ActiveTrip
import app.settings.Shift
import app.settings.EmptyShiftProgress
import app.settings.Meter
import app.settings.Money
import app.settings.Payment2
import app.settings.QuanetroInformation
import app.settings.Tariff2
import app.settings.Trip
import app.syririo.Callback
import app.syririo.Listener
import app.syririo.QuanetroDelegate
import app.syririo.runCoroutineWithCallback
import app.syririo.withChannelReceiver
import events.PrinterException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import text.layout.TextDocument

/**
 * The Gardaria meter session for Java callers: each call runs on the main thread's scope and
 * answers through its callback; the session's trip, shift, information and connection updates
 * reach the added listeners.
 */
class GardariaClient(private val quanetro: QuanetroDelegate) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    interface EmptyShiftsCallback {
        /** false stops emptying. */
        fun onProgress(progress: EmptyShiftProgress): Boolean

        fun onFailure(ex: ShiftService.EmptyShiftsException)

        fun onSuccess()
    }

    interface InfoListener {
        fun onInfo(quanetroInformation: QuanetroInformation?)
    }

    interface ConnectionListener {
        fun onConnectionChanged(connectionChanged: ConnectionChanged)
    }

    val isReady: Boolean get() = quanetro.isReady

    fun initialize(context: Context, address: String, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.initialize(context, address) }

    fun setEnabled(enabled: Boolean, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.setEnabled(enabled) }

    fun fetchActiveTrip(callback: Callback<ActiveTrip>) =
        scope.runCoroutineWithCallback(callback) { quanetro.fetchResult() }

    fun fetchStatus(force: Boolean, silent: Boolean, callback: Callback<Meter>) =
        scope.runCoroutineWithCallback(callback) { quanetro.fetchStatus(force, silent) }

    fun startTrip(tariff: Tariff2, price: Money, callback: Callback<ActiveTrip>) =
        scope.runCoroutineWithCallback(callback) { quanetro.execute(tariff, price) }

    fun setTariff(tariff: Tariff2, price: Money?, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.dispatch(tariff, price) }

    fun goTimeOff(callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.getStatus(); Unit }

    fun endTrip(payment: Payment2, callback: Callback<Trip>) =
        scope.runCoroutineWithCallback(callback) { quanetro.requestInfo(payment) }

    /** The shift opens for the driver on the vehicle. */
    fun startShift(vehicleId: Int, driverId: Int, callback: Callback<Shift>) =
        scope.runCoroutineWithCallback(callback) { quanetro.queryRange(driverId, vehicleId) }

    fun endShift(breakMinutes: Int, callback: Callback<Shift>) =
        scope.runCoroutineWithCallback(callback) { quanetro.fetchStatusById(breakMinutes) }

    fun print(document: TextDocument, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.sendMessage(document) }

    /** Uploads the meter's stored shifts to the shift API and empties them. */
    fun emptyShifts(callback: EmptyShiftsCallback) {
        scope.launch {
            try {
                var failed: Exception? = null
                // A shift that failed (its upload refused) is kept in its item, the flow itself ends normally.
                quanetro.fetchStatusSnapshot().takeWhile { callback.onProgress(it) }
                    .collect { progress -> progress.items.firstNotNullOfOrNull { it.exception }?.let { failed = it } }
                failed?.let { throw PrinterException(it.message ?: "Shift upload failed", it) }
            } catch (e: ShiftService.EmptyShiftsException) {
                callback.onFailure(e)
                return@launch
            } catch (e: PrinterException) {
                callback.onFailure(ShiftService.EmptyShiftsException.ApiException(e))
                return@launch
            }
            callback.onSuccess()
        }
    }

    fun addTripListener(listener: Listener<ActiveTrip?>) {
        scope.launch { quanetro.observeEvents().withChannelReceiver(listener) }
    }

    fun addShiftListener(listener: Listener<Shift?>) {
        scope.launch { quanetro.getMessages().withChannelReceiver(listener) }
    }

    fun addInfoListener(listener: InfoListener) {
        scope.launch { quanetro.observeProgress().collect { listener.onInfo(it) } }
    }

    fun addConnectionListener(listener: ConnectionListener) {
        scope.launch { quanetro.observeState().collect { listener.onConnectionChanged(it) } }
    }
}
