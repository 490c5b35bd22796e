package app.printer

/** A service over the meter's API; init runs once the API is up. */
abstract class PrinterBase {
    open suspend fun init() {}
}

/** A service over the meter's API that starts itself. */
abstract class BaseService
