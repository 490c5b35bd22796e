package events

/** The meter refused or failed a print. */
class EBDLException(message: String, cause: Exception? = null) : PrinterException(message, cause)
