/*
 * The "TC" message: a one-byte type code, then eight 2-byte CRCs, one each for the total, tariffs,
 * mes1, mes2, roof, progdates, progdates logo and extended setup, in that order. All fields are
 * private, so no code outside the class reads them.
 */
package gardaria.messages

import app.datatypes.UInt16
import app.datatypes.SimpleCommand
import app.dispatch.FieldSpec

class CrcHeader(
    @FieldSpec(bytes = 1) private val typeCode: Byte,
    @FieldSpec(bytes = 2) private val totalCRC: UInt16,
    @FieldSpec(bytes = 2) private val tariffCRC: UInt16,
    @FieldSpec(bytes = 2) private val mes1CRC: UInt16,
    @FieldSpec(bytes = 2) private val mes2CRC: UInt16,
    @FieldSpec(bytes = 2) private val roofCRC: UInt16,
    @FieldSpec(bytes = 2) private val progdatesCRC: UInt16,
    @FieldSpec(bytes = 2) private val progdatesLogoCRC: UInt16,
    @FieldSpec(bytes = 2) private val extendedSetupCRC: UInt16,
) : SimpleCommand("TC") {
    companion object {

    }
}
