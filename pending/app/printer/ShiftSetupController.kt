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
class SetupStateFactory(
    private val setupAPI: SetupApi,
    private val quanetroAPI: GardariaQuanetroAPI,
    private val shiftService: ShiftService,
    private val scope: CoroutineScope,
) {

    private val mutex = Mutex()

    companion object {
        // A CrcHeader with every field zeroed, each CarId built from a zero short.
        private val emptyState = CrcHeader(
            freePassengerStaticPricingEnabled = 0.toByte(),
            crcId = CarId(0.toShort()),
            driverId = CarId(0.toShort()),
            licenseNumber = CarId(0.toShort()),
            registrationNumber = CarId(0.toShort()),
            lastShiftDate = CarId(0.toShort()),
            dateAndTime = CarId(0.toShort()),
            shift = CarId(0.toShort()),
            line = CarId(0.toShort()),
        )
    }

}
