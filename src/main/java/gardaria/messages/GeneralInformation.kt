/*
 * Models the "SG" message, the meter's general information: vehicle and driver ids, meter status,
 * firmware and hardware versions, money precision, the tariffs CRC and related settings, in
 * constructor order, with FieldSpec setting the byte width of the text fields. Every getter except
 * the one for dataFlashDamaged applies !!, so reading a property whose value is null throws
 * NullPointerException. Seven properties are public: vehicleId, driverId, meterStatus,
 * quanetroKConstant, moneyDecimalDigits, firmwareDetail and firmware. The private ones are read
 * only by toString.
 */
package gardaria.messages

import app.datatypes.Amount
import app.datatypes.UInt16
import app.datatypes.Model
import app.datatypes.FirmwareDetail
import app.datatypes.SimpleCommand
import app.datatypes.TaxiState
import app.datatypes.UInt8
import app.dispatch.FieldSpec

class GeneralInformation protected constructor(
    @FieldSpec(bytes = 8) vehicleId: String,
    driverId: Amount?,
    meterStatus: TaxiState?,
    releaseNumber: UInt8?,
    quanetroFamilyId: UInt8?,
    firmwareCoreVersion: UInt8?,
    firmwareCustomCodes: UInt16?,
    firmwareVersionNumber: UInt8?,
    firmwareSubVersionNumber: UInt8?,
    hardwareVersion: DeviceModel?,
    @FieldSpec(bytes = 2) firmwareCountryName: String,
    @FieldSpec(bytes = 8) firmwareDate: String,
    dataFlashDamaged: Boolean,
    quanetroKConstant: Amount?,
    moneyDecimalDigits: DecimalPlaces?,
    tariffsCrc: UInt16?,
    meterSerialDate: Amount?,
    mesQuantity: UInt8?,
    mesSize: UInt8?,
    @FieldSpec(bytes = 8) firmwareName: String,
    firmwareDetail: FirmwareDetail?,
    @FieldSpec(bytes = 5) firmware: Model?,
    @FieldSpec(bytes = 16) firmwareRaw: String,
) : SimpleCommand("SG") {

    /**
     * The constructor takes a non-null String here, but the property is declared nullable like the
     * others.
     */
    val vehicleId: String? = vehicleId
        get() = field!!

    val driverId: Amount? = driverId
        get() = field!!

    val meterStatus: TaxiState? = meterStatus
        get() = field!!

    /**
     * From here on, private properties appear only in toString, so removing one changes only the
     * text it prints.
     */
    private val releaseNumber: UInt8? = releaseNumber
        get() = field!!

    private val quanetroFamilyId: UInt8? = quanetroFamilyId
        get() = field!!

    private val firmwareCoreVersion: UInt8? = firmwareCoreVersion
        get() = field!!

    private val firmwareCustomCodes: UInt16? = firmwareCustomCodes
        get() = field!!

    private val firmwareVersionNumber: UInt8? = firmwareVersionNumber
        get() = field!!

    private val firmwareSubVersionNumber: UInt8? = firmwareSubVersionNumber
        get() = field!!

    private val hardwareVersion: DeviceModel? = hardwareVersion
        get() = field!!

    private val firmwareCountryName: String? = firmwareCountryName
        get() = field!!

    private val firmwareDate: String? = firmwareDate
        get() = field!!

    /**
     * A plain Boolean with no getter check, so reading it cannot throw.
     */
    private val dataFlashDamaged: Boolean = dataFlashDamaged

    val quanetroKConstant: Amount? = quanetroKConstant
        get() = field!!

    /**
     * This is the same DecimalPlaces type that AmountRecord.toRecord takes to scale its money
     * amounts.
     */
    val moneyDecimalDigits: DecimalPlaces? = moneyDecimalDigits
        get() = field!!

    @Suppress("PropertyName")
    private val tariffsCrc: UInt16? = tariffsCrc
        get() = field!!

    private val meterSerialDate: Amount? = meterSerialDate
        get() = field!!

    private val mesQuantity: UInt8? = mesQuantity
        get() = field!!

    private val mesSize: UInt8? = mesSize
        get() = field!!

    private val firmwareName: String? = firmwareName
        get() = field!!

    val firmwareDetail: FirmwareDetail? = firmwareDetail
        get() = field!!

    val firmware: Model? = firmware
        get() = field!!

    private val firmwareRaw: String? = firmwareRaw
        get() = field!!

    /**
     * Each value here goes through its getter, so one null field makes toString throw; some labels
     * differ in case from the property names, such as vehicleID, tariffsCRC and MESQuantity.
     */
    override fun toString(): String {
        return "GeneralInformation(vehicleID='$vehicleId', driverID=$driverId, meterStatus=$meterStatus, releaseNumber=$releaseNumber, quanetroFamilyID=$quanetroFamilyId, firmwareCoreVersion=$firmwareCoreVersion, firmwareCustomCodes=$firmwareCustomCodes, firmwareVersionNumber=$firmwareVersionNumber, firmwareSubVersionNumber=$firmwareSubVersionNumber, hardwareVersion=$hardwareVersion, firmwareCountryName='$firmwareCountryName', firmwareDate='$firmwareDate', dataFlashDamaged=$dataFlashDamaged, quanetroKConstant=$quanetroKConstant, moneyDecimalDigits=$moneyDecimalDigits, tariffsCRC=$tariffsCrc, meterSerialDate=$meterSerialDate, MESQuantity=$mesQuantity, MESSize=$mesSize, firmwareName='$firmwareName', firmware=$firmware, firmwareRaw='$firmwareRaw')"
    }

    companion object {

    }
}
