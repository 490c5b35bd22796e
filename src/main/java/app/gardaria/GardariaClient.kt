package app.gardaria

import android.content.Context
import app.dispatch.ConnectionStatus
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
        fun onConnectionChanged(connectionChanged: ConnectionStatus)
    }

    val isReady: Boolean get() = quanetro.isReady

    fun initialize(context: Context, address: String, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.initialize(context, address) }

    fun disconnect(printReceipt: Boolean, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.disconnect(printReceipt) }

    fun fetchActiveTrip(callback: Callback<ActiveTrip>) =
        scope.runCoroutineWithCallback(callback) { quanetro.getActiveTrip() }

    fun fetchStatus(force: Boolean, silent: Boolean, callback: Callback<Meter>) =
        scope.runCoroutineWithCallback(callback) { quanetro.fetchStatus(force, silent) }

    fun startTrip(tariff: Tariff2, price: Money, callback: Callback<ActiveTrip>) =
        scope.runCoroutineWithCallback(callback) { quanetro.startTrip(tariff, price) }

    fun setTariff(tariff: Tariff2, price: Money?, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.changeTariff(tariff, price) }

    fun goTimeOff(callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.stopTrip(); Unit }

    fun endTrip(payment: Payment2, callback: Callback<Trip>) =
        scope.runCoroutineWithCallback(callback) { quanetro.endTrip(payment) }

    /** The shift opens for the driver on the vehicle. */
    fun startShift(vehicleId: Int, driverId: Int, callback: Callback<Shift>) =
        scope.runCoroutineWithCallback(callback) { quanetro.openShift(driverId, vehicleId) }

    fun endShift(breakMinutes: Int, callback: Callback<Shift>) =
        scope.runCoroutineWithCallback(callback) { quanetro.closeShift(breakMinutes) }

    fun print(document: TextDocument, callback: Callback<Unit>) =
        scope.runCoroutineWithCallback(callback) { quanetro.print(document) }

    /** Uploads the meter's stored shifts to the shift API and empties them. */
    fun emptyShifts(callback: EmptyShiftsCallback) {
        scope.launch {
            try {
                var failed: Exception? = null
                // A shift that failed (its upload refused) is kept in its item, the flow itself ends normally.
                quanetro.emptyShifts().takeWhile { callback.onProgress(it) }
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
        scope.launch { quanetro.observeShifts().withChannelReceiver(listener) }
    }

    fun addInfoListener(listener: InfoListener) {
        scope.launch { quanetro.observeInfo().collect { listener.onInfo(it) } }
    }

    fun addConnectionListener(listener: ConnectionListener) {
        scope.launch { quanetro.observeState().collect { listener.onConnectionChanged(it) } }
    }
}
