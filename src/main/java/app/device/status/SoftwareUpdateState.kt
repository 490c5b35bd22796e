/*
 * Maps integer codes for the reader software update state to constants; fromValue throws
 * AssertionError for any unlisted code.
 */
package app.device.status

enum class SoftwareUpdateState(val value: Int) {
    Unknown(-1),
    UpToDate(0),
    Available(1),
    Necessary(2),
    ;

    companion object {
        fun fromValue(value: Int) = values().find { it.value == value }
            ?: throw AssertionError("Unknown ReaderSoftwareUpdate value $value")
    }
}
