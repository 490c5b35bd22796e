package gardaria.messages

import app.datatypes.CarId
import app.datatypes.SimpleCommand
import app.dispatch.FieldSpec

/**
 * FieldSpec widths are a 1-byte type code plus eight 2-byte CRC fields, so 1 + 8 × 2 = 17 bytes in
 * all.
 */
class CrcHeader(
    @FieldSpec(bytes = 1) private val typeCode: Byte,
    @FieldSpec(bytes = 2) private val totalCRC: CarId,
    @FieldSpec(bytes = 2) private val tariffCRC: CarId,
    @FieldSpec(bytes = 2) private val mes1CRC: CarId,
    @FieldSpec(bytes = 2) private val mes2CRC: CarId,
    @FieldSpec(bytes = 2) private val roofCRC: CarId,
    @FieldSpec(bytes = 2) private val progdatesCRC: CarId,
    @FieldSpec(bytes = 2) private val progdatesLogoCRC: CarId,
    @FieldSpec(bytes = 2) private val extendedSetupCRC: CarId,
) : SimpleCommand("TC") {
    companion object {

    }
}
