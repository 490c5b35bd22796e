package app.sdk.info

/**
 * The platform the SDK's Bluetooth code runs on: the device (API level), a clock and the adapter.
 * The companion is the app-wide instance, each part built on first use by [ProviderRegistry].
 */
interface BluetoothConfig {

    fun connectionInfo(): ConnectionInfo

    fun clock(): Clock

    fun bluetoothState(): BluetoothState

    val apiLevel: ConnectionInfo get() = connectionInfo()

    val adapter: BluetoothState get() = bluetoothState()

    companion object : BluetoothConfig by ProviderRegistry() {
        val DEFAULT: BluetoothConfig get() = this
    }
}
