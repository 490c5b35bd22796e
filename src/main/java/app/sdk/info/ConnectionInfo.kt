package app.sdk.info

/** What the SDK knows of the device it runs on. */
interface ConnectionInfo {

    /** The SDK number as text, e.g. "34". */
    fun apiLevel(): String

    fun manufacturer(): String

    fun model(): String?

    fun product(): String

    fun device(): String

    fun isSupported(feature: Feature): Boolean

    fun deviceLocale(): String

    fun isAtLeast(level: ApiLevel): Boolean = (apiLevel().toIntOrNull() ?: 0) >= level.sdkInt

    fun supports(level: ApiLevel): Boolean = isAtLeast(level)
}

/** Hardware features the SDK can ask for; both need the Bluetooth adapter. */
enum class Feature {
    Bluetooth,
    BluetoothLe,
}
