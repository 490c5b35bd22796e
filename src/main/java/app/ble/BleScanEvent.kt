/*
 * One entry in the scanner's results: a timestamped scan event or failure.
 */
package app.ble

data class BleScanEvent(

    val timestamp: Long,
    val event: bluetooth.ScanEvent? = null,
    val exception: Exception? = null) {
}
