/*
 * Pairs an optional scan event with an optional exception, both defaulting to null.
 */
package bluetooth2

import bluetooth.ScanEvent

internal data class ClassicScanEvent(
    val event: ScanEvent? = null,
    val exception: Exception? = null,
)
