/*
 * Hands out the default clock, connection info and Bluetooth state. Each one is created lazily on
 * its first request and the same instance is reused after that.
 */
package app.sdk.info

import android.os.Build
import java.util.Locale

internal class ProviderRegistry : BluetoothConfig {

    override fun connectionInfo(): ConnectionInfo {
        // The lazies are typed Any, so each accessor casts to the interface it returns.
        return deviceLazy.value as ConnectionInfo
    }

    override fun clock(): Clock {
        return deviceInfoLazy.value as Clock
    }

    override fun bluetoothState(): BluetoothState {
        return infoLazy.value as BluetoothState
    }

    private val deviceInfoLazy = lazy<Any> { DefaultClock() }
    private val deviceLazy = lazy<Any> { DefaultConnectionInfo(DeviceDetails()) }
    private val infoLazy = lazy<Any> { DefaultBluetoothState() }

    /**
     * Reads device fields straight from android.os.Build.
     */
    private class DeviceDetails : BuildInfo {

        override fun sdkInt() = Build.VERSION.SDK_INT

        override fun manufacturer() = Build.MANUFACTURER

        override fun brand() = Build.BRAND

        override fun product() = Build.PRODUCT

        override fun device() = Build.DEVICE

        override fun model() = Build.MODEL

        /**
         * Returns a lambda, so the default locale is read each time it is invoked rather than
         * once.
         */
        override fun localeName(): () -> String = { Locale.getDefault().toString() }

    }
}
