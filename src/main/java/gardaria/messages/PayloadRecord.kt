/*
 * Holds a decoded record with no wire tag: a header byte; serial, batch, tariff revision, rate and
 * fare amounts; two 16-bit CRCs; a list of entries; meter info, pricing mode, extended data and a
 * counter. Each property starts as null, and its getter applies !!, so reading one that is still
 * null throws NullPointerException.
 */
package gardaria.messages

import app.datatypes.Activity2
import app.datatypes.Amount
import app.datatypes.UInt16
import app.datatypes.PricingMode
import app.datatypes.SimpleCommand
import app.datatypes.TaxiState
import app.datatypes.UInt8

class PayloadRecord protected constructor() : SimpleCommand(null) {

    companion object { }

    val header: UInt8? = null
        get() = field!!

    val serial: Amount? = null
        get() = field!!

    val batch: Amount? = null
        get() = field!!

    val tariffRevision: Amount? = null
        get() = field!!

    val rate: Amount? = null
        get() = field!!

    val fare: Amount? = null
        get() = field!!

    /**
     * crcA and crcB use UInt16, the same type as the 2-byte CRC fields in CrcHeader.
     */
    val crcA: UInt16? = null
        get() = field!!

    val crcB: UInt16? = null
        get() = field!!

    /**
     * Elements are typed as Any, so callers must check each element's type before using it.
     */
    val entries: List<Any>? = null
        get() = field!!

    val meterInfo: TaxiState? = null
        get() = field!!

    val aux: PricingMode? = null
        get() = field!!

    val extendedData: Activity2? = null
        get() = field!!

    val counter: UInt8? = null
        get() = field!!

}
