/*
 * Holds meter and trip status with counters and fields that only this class can set. Each lateinit
 * property throws if it is read before it has been assigned. The counters and revision start at 0,
 * and the companion object is empty.
 */
package app.messages

import app.datatypes.Amount
import app.datatypes.PricingMode
import app.datatypes.SimpleCommand
import app.datatypes.UInt8
import app.settings.MeterStatus

class QuanetroState protected constructor() : SimpleCommand(null) {

    var tripCount = 0
        private set
    var shiftCount = 0
        private set

    /**
     * This and every lateinit below throws UninitializedPropertyAccessException if it is read
     * before this class assigns it.
     */
    lateinit var meterState : Amount
        private set
    lateinit var fareTotal : Amount
        private set
    lateinit var tripTotal : Amount
        private set
    lateinit var fareTotalValue : Amount
        private set
    lateinit var meterLights : UInt8
        private set
    lateinit var displayLights : UInt8
        private set
    lateinit var tariffLights : UInt8
        private set
    lateinit var pageLights : UInt8
        private set
    lateinit var cashSetting : PricingMode
        private set
    lateinit var driverName : Amount
        private set
    var revision = 0
        private set
    lateinit var dataPayload: MeterStatus
        private set


    companion object
}
