package app.printer

import app.datatypes.CarId
import gardaria.messages.CrcHeader
import gardaria.quanetro.GardariaQuanetroAPI
import gardaria.quanetro.SetupApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the setup and quanetro APIs, the shift service and the coroutine scope for shift setup.
 */
class ShiftSetupController(
    private val setupAPI: SetupApi,
    private val quanetroAPI: GardariaQuanetroAPI,
    private val shiftService: ShiftService,
    private val scope: CoroutineScope,
) {

    private val mutex = Mutex()

    companion object {
        // A CrcHeader with every field zeroed, each CarId built from a zero short.
        private val emptyState = CrcHeader(
            typeCode = 0.toByte(),
            totalCRC = CarId(0.toShort()),
            tariffCRC = CarId(0.toShort()),
            mes1CRC = CarId(0.toShort()),
            mes2CRC = CarId(0.toShort()),
            roofCRC = CarId(0.toShort()),
            progdatesCRC = CarId(0.toShort()),
            progdatesLogoCRC = CarId(0.toShort()),
            extendedSetupCRC = CarId(0.toShort()),
        )
    }

}
