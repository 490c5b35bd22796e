package device

/** An error a connected device (meter, printer) reported or caused. */
open class DeviceException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
