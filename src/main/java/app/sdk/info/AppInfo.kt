package app.sdk.info

/** The host app and SDK as the backends see them. */
interface AppInfo {

    val appId: String

    fun appKey(): String

    fun userAgent(): String

    fun appVersion(): String

    fun locale(): String

    fun sdkVersion(): String

    fun versionCode(): Int
}
