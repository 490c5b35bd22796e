package app.sdk.info

/** The host app and SDK as the backends see them. */
interface AppInfo {

    val appId: String

    /** This install as the backends know it; hosts that give none are known by their app id. */
    val uniqueDeviceId: String get() = appId

    /** The host app's name as the reader services name it; hosts that give none go by their app id. */
    val label: String get() = appId

    /** Seconds the host gives the reader services to answer; 0 when the host sets none. */
    val timeout: Int get() = 0

    fun appKey(): String

    fun userAgent(): String

    fun appVersion(): String

    fun locale(): String

    fun sdkVersion(): String

    fun versionCode(): Int
}
