/*
 * Wraps each characteristic of a GATT service in a callback chosen from its property flags, once
 * at construction, then routes events by UUID. Error, data and removal events go to the first
 * callback whose UUID matches and do nothing when none does. Close reaches every callback. A
 * characteristic whose flags pass none of the checks gets no callback and never shows up in
 * getCharacteristics.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import java.util.UUID

class GattServiceImpl(service: BluetoothGattService, private val gatt: CharacteristicFactory) :
    GattService {
    override val uuid: UUID = service.uuid
    private val callbacks = service.characteristics
        .asSequence()
        .mapNotNull { it.toCallback() }
        .toList()

    override fun getCharacteristics() = callbacks

    override fun onCharacteristicError(uuid: UUID, e: Throwable) =
        callbacks.find { it.uuid == uuid }?.onError(e) ?: Unit

    override fun removeCharacteristic(uuid: UUID) =
        callbacks.find { it.uuid == uuid }?.onComplete() ?: Unit

    override fun onCharacteristicData(uuid: UUID, bytes: ByteArray) =
        callbacks.find { it.uuid == uuid }?.onData(bytes) ?: Unit

    override fun close() = callbacks.forEach(CharacteristicCallback::close)

    // Picks the wrapper for a characteristic from its property flags, most capable first
    private fun BluetoothGattCharacteristic.toCallback(): CharacteristicCallback? {
        // useRawBytes is true whenever the indicate flag is absent, so a notify-only
        // characteristic gets true and an indicating one gets false.
        val useRawBytes = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0
        // The checks run top to bottom and the first that passes picks the wrapper. The three
        // writable wrappers all receive the same 20.
        return if (BitMasks.hasFlags(properties, PROPERTY_NOTIFY or PROPERTY_WRITE or PROPERTY_READ)) {
            gatt.createStreamableWritable(this, useRawBytes, 20)
        } else if (BitMasks.hasFlags(properties, PROPERTY_NOTIFY or PROPERTY_READ)) {
            gatt.createStreamable(this, useRawBytes)
        } else if (BitMasks.hasFlags(properties, PROPERTY_READ or PROPERTY_WRITE)) {
            gatt.createReadableWriteable(this, 20)
        } else if (BitMasks.hasFlags(properties, PROPERTY_WRITE)) {
            gatt.createWritable(this, 20)
        } else if (BitMasks.hasFlags(properties, BluetoothGattCharacteristic.PROPERTY_READ)) {
            gatt.createReadable(this)
        } else null
    }
}
