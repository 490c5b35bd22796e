package app.printer

import app.datatypes.UInt16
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
        // A CrcHeader with every field zeroed, each UInt16 built from a zero short.
        private val emptyState = CrcHeader(
            typeCode = 0.toByte(),
            totalCRC = UInt16(0.toShort()),
            tariffCRC = UInt16(0.toShort()),
            mes1CRC = UInt16(0.toShort()),
            mes2CRC = UInt16(0.toShort()),
            roofCRC = UInt16(0.toShort()),
            progdatesCRC = UInt16(0.toShort()),
            progdatesLogoCRC = UInt16(0.toShort()),
            extendedSetupCRC = UInt16(0.toShort()),
        )
    }

}
