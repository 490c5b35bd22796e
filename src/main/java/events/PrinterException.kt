/*
 * Base exception with two subtypes: an offline case and one wrapping a DeviceException.
 */
package events

import device.DeviceException

open class PrinterException(msg: String, e: Exception? = null) : Exception(msg, e) {
    class PrinterOfflineException(msg: String = "Printer is offline") : PrinterException(msg, null)
    class WrappedException(e: DeviceException, msg: String) : PrinterException("Message: $msg ${e}", e)
}
