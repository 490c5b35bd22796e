/*
 * Maps integer codes for PIN bypass support to constants; fromValue throws AssertionError for any
 * code not listed.
 */
package app.device.status

enum class PinBypassSupport(val value: Int) {
    Unknown(-1),
    Supported(0),
    NotSupported(1),
    ;

    companion object {
        fun fromValue(value: Int) = values().find { it.value == value }
            ?: throw AssertionError("Unknown PinByPassSupported value $value")
    }
}
