package app.sdk.info

import android.bluetooth.BluetoothAdapter

/** The build values of the device (android.os.Build) and its current locale. */
internal interface BuildInfo {
    fun sdkInt(): Int
    fun manufacturer(): String
    fun brand(): String
    fun product(): String
    fun device(): String
    fun model(): String?
    fun localeName(): () -> String
}

internal class DefaultConnectionInfo(private val build: BuildInfo) : ConnectionInfo {

    override fun apiLevel() = build.sdkInt().toString()

    override fun manufacturer() = build.manufacturer()

    override fun model() = build.model()

    override fun product() = build.product()

    override fun device() = build.device()

    @Suppress("DEPRECATION")
    override fun isSupported(feature: Feature) = BluetoothAdapter.getDefaultAdapter() != null

    override fun deviceLocale() = build.localeName()()
}
