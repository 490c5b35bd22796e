/*
 * Declares the operations a quanetro session offers, covering connection, shifts, trips, tariffs,
 * status and printing, together with the sealed QuanetroException family that callers can match
 * on. Connection settings come from the ConnectionConfig supertype.
 */
package app.syririo

import android.content.Context
import app.dispatch.ConnectionStatus
import app.settings.ActiveTrip
import app.settings.Shift
import app.settings.EmptyShiftProgress
import app.settings.Meter
import app.settings.Money
import app.settings.Payment2
import app.settings.Tariff2
import app.settings.QuanetroInformation
import app.settings.Trip
import app.zenmelia.ConnectionConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import text.layout.TextDocument
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * This is the contract for a quanetro session. The StateFlow members can be read at any time,
 * while the suspend members do the device or service work.
 */
interface QuanetroApi : ConnectionConfig {

    fun observeState(): StateFlow<ConnectionStatus>

    /**
     * A ReceiveChannel hands each element to only one receiver, unlike the StateFlow members, so
     * two consumers of one channel split its values between them.
     */
    fun observeEvents(): ReceiveChannel<ActiveTrip?>

    suspend fun emptyShifts(): Flow<EmptyShiftProgress>

    suspend fun closeShift(id: Int): Shift

    suspend fun initialize(context: Context, deviceAddress: String)

    suspend fun print(document: TextDocument)

    suspend fun startTrip(tariff: Tariff2, amount: Money): ActiveTrip

    suspend fun disconnect(printReceipt: Boolean)

    suspend fun endTrip(payment: Payment2) : Trip

    fun observeShifts(): ReceiveChannel<Shift?>

    suspend fun stopTrip(): Meter

    suspend fun fetchStatus(upload: Boolean, poll: Boolean): Meter

    fun observeInfo(): StateFlow<QuanetroInformation?>

    suspend fun openShift(driverId: Int, vehicleId: Int): Shift

    val isReady: Boolean

    suspend fun changeTariff(tariff: Tariff2, amount: Money?)

    suspend fun getActiveTrip(): ActiveTrip

    /**
     * Because the class is sealed, a when over these subclasses can be exhaustive without an else
     * branch. All but ConnectFailedException fix their own message.
     */
    sealed class QuanetroException(message: String, cause: Throwable? = null) : Exception(message, cause) {

        /**
         * BluetoothQuanetroConnection throws this when a bluetooth call raises SecurityException.
         */
        class MissingPermissionsException(cause: Throwable?) : QuanetroException("Missing bluetooth permissions", cause)

        /**
         * A null message falls back to "Failed to connect".
         */
        class ConnectFailedException(message: String? = null, cause: Throwable? = null) : QuanetroException(message ?: "Failed to connect", cause)

        /**
         * Unlike the other subclasses, reason is required and non-null, so this exception always
         * carries a cause.
         */
        class CoreInitFailedException(reason: Throwable) : QuanetroException("Quanetro core init failed", reason)

        class BleNotSupportedException : QuanetroException("Ble is not supported")

        class BluetoothNotPairedException : QuanetroException("Bluetooth device is not paired")

        class BluetoothDisabledException : QuanetroException("Bluetooth device is not enabled")

        class PrinterOfflineException : QuanetroException("Quanetro Printer is offline")
    }
}
