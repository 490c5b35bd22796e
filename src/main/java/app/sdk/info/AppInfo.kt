package app.sdk.info

/** The host app and SDK as the backends see them. */
interface AppInfo {

    val appId: String

    /** This install as the backends know it; hosts that give none are known by their app id. */
    val uniqueDeviceId: String get() = appId

    fun appKey(): String

    fun userAgent(): String

    fun appVersion(): String

    fun locale(): String

    fun sdkVersion(): String

    fun versionCode(): Int
}
