/*
 * Base printer error that passes a reason and an optional cause on to device.DeviceException.
 */
package app.dispatch

open class PrinterException(reason: String = "", e: Exception? = null)
    : device.DeviceException(reason, e)
