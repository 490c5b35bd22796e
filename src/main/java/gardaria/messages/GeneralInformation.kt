package gardaria.messages

import app.datatypes.Amount
import app.datatypes.CarId
import app.datatypes.Model
import app.datatypes.MeterStatus2
import app.datatypes.SimpleCommand
import app.datatypes.TaxiState
import app.datatypes.UInt8

/**
 * Every nullable property throws on read until set. dataFlashDamaged instead reads false.
 */
class GeneralInformation protected constructor() : SimpleCommand(null) {

    val vehicleId: String? = null
        get() = field!!

    val driverId: Amount? = null
        get() = field!!

    val meterStatus: TaxiState? = null
        get() = field!!

    private val releaseNumber: UInt8? = null
        get() = field!!

    private val quanetroFamilyId: UInt8? = null
        get() = field!!

    private val firmwareCoreVersion: UInt8? = null
        get() = field!!

    private val firmwareCustomCodes: CarId? = null
        get() = field!!

    private val firmwareVersionNumber: UInt8? = null
        get() = field!!

    private val firmwareSubVersionNumber: UInt8? = null
        get() = field!!

    /**
     * Holds one of the DeviceModel constants.
     */
    private val hardwareVersion: DeviceModel? = null
        get() = field!!

    private val firmwareCountryName: String? = null
        get() = field!!

    private val firmwareDate: String? = null
        get() = field!!

    /**
     * Non-null with no guarded getter, so it reads false when never set.
     */
    private val dataFlashDamaged: Boolean = false

    val quanetroKConstant: Amount? = null
        get() = field!!

    /**
     * Gives the scale used to turn integer money values into amounts; see
     * DecimalPlaces.moneyToBigDecimal.
     */
    val moneyDecimalDigits: DecimalPlaces? = null
        get() = field!!

    @Suppress("PropertyName")
    private val tariffsCrc: CarId? = null
        get() = field!!

    private val meterSerialDate: Amount? = null
        get() = field!!

    private val mesQuantity: UInt8? = null
        get() = field!!

    private val mesSize: UInt8? = null
        get() = field!!

    private val firmwareName: String? = null
        get() = field!!

    val firmwareDetail: MeterStatus2? = null
        get() = field!!

    val firmware: Model? = null
        get() = field!!

    private val firmwareRaw: String? = null
        get() = field!!

    /**
     * Throws if any guarded field is unset. Labels differ from property names (vehicleID,
     * driverID, tariffsCRC, MESQuantity, MESSize), and firmwareDetail is not printed.
     */
    override fun toString(): String {
        return "GeneralInformation(vehicleID='$vehicleId', driverID=$driverId, meterStatus=$meterStatus, releaseNumber=$releaseNumber, quanetroFamilyID=$quanetroFamilyId, firmwareCoreVersion=$firmwareCoreVersion, firmwareCustomCodes=$firmwareCustomCodes, firmwareVersionNumber=$firmwareVersionNumber, firmwareSubVersionNumber=$firmwareSubVersionNumber, hardwareVersion=$hardwareVersion, firmwareCountryName='$firmwareCountryName', firmwareDate='$firmwareDate', dataFlashDamaged=$dataFlashDamaged, quanetroKConstant=$quanetroKConstant, moneyDecimalDigits=$moneyDecimalDigits, tariffsCRC=$tariffsCrc, meterSerialDate=$meterSerialDate, MESQuantity=$mesQuantity, MESSize=$mesSize, firmwareName='$firmwareName', firmware=$firmware, firmwareRaw='$firmwareRaw')"
    }

    companion object {

    }
}
