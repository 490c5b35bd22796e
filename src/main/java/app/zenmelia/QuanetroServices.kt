package app.zenmelia

import app.printer.PrinterService
import app.printer.PrinterStatusSource
import app.printer.ShiftService
import app.printer.TripService

/**
 * All four services wrap the one TaximeterAPI created in QuanetroCore.init.
 */
class QuanetroServices(
    val shift: ShiftService,
    val trip: TripService,
    val printer: PrinterService,
    val vehicle: PrinterStatusSource
)
