package standin.bluetooth

import app.datatypes.Amount
import app.datatypes.CarId
import app.datatypes.Model
import app.datatypes.TaxiState
import app.datatypes.SimpleCommand
import app.datatypes.uint8
import app.dispatch.ApiClient
import app.dispatch.PrinterCommand
import app.dispatch.QuanetroEvent
import app.messages.ResponseFactory
import app.messages.SetShiftEmptiedFlagMessage
import app.messages.ShiftEmptiedMessage
import app.messages.ShiftQueryMessage
import app.messages.ShiftVersionMessage
import gardaria.messages.CrcCalculatorFactory
import gardaria.messages.DecimalPlaces
import gardaria.messages.DeviceModel
import gardaria.messages.EmptiedShifts
import gardaria.messages.GeneralInformation
import gardaria.messages.LoggerProvider
import gardaria.messages.ShiftBucketList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stand-in for a Gardaria taximeter at the far end of the meter client: it answers the requests the
 * app sends as the meter's records. It holds a vehicle id and stored shift records, one per bucket
 * (bucket n holds shift id n); the shift list (SV/SO), the emptied flags (SV/SZ), a shift report
 * (SV/SQ, a long record with its header CRC) and the general information (RG/SG). Setting a shift's
 * emptied flag clears its bucket. Other requests get no answer.
 */
class GardariaMeterStandIn(private val vehicleId: String, private val shifts: MutableMap<Int, ByteArray>) : ApiClient {
    private val connected = MutableStateFlow(false)
    private val events = Channel<QuanetroEvent<SimpleCommand>>(Channel.UNLIMITED)
    val requests = mutableListOf<String>()

    override fun connectionState(): StateFlow<Boolean> = connected

    override suspend fun connect() {
        connected.value = true
    }

    override suspend fun disconnect() {
        connected.value = false
    }

    override fun events(): ReceiveChannel<QuanetroEvent<SimpleCommand>> = events

    override suspend fun sendMultiple(commands: List<PrinterCommand>): List<SimpleCommand> =
        commands.mapNotNull { answer(it) }

    private fun answer(command: PrinterCommand): SimpleCommand? {
        requests += command.requestCommand
        return when (command) {
            is ResponseFactory.RgMessage -> record(
                GeneralInformation::class.java, "vehicleId" to vehicleId, "driverId" to Amount(0L),
                "meterStatus" to TaxiState.ForHire, "releaseNumber" to uint8(1), "quanetroFamilyId" to uint8(5),
                "firmwareCoreVersion" to uint8(2), "firmwareCustomCodes" to CarId(0L), "firmwareVersionNumber" to uint8(3),
                "firmwareSubVersionNumber" to uint8(0), "hardwareVersion" to DeviceModel.F4, "firmwareCountryName" to "SE",
                "firmwareDate" to "2024-01-01", "quanetroKConstant" to Amount(1000L), "moneyDecimalDigits" to DecimalPlaces.Cents,
                "tariffsCrc" to CarId(0L), "meterSerialDate" to Amount(0L), "mesQuantity" to uint8(4), "mesSize" to uint8(0),
                "firmwareName" to "SVM05", "firmware" to Model.SVM05, "firmwareRaw" to "SVM05 3.0"
            )
            is ShiftVersionMessage -> ShiftBucketList((1..4).map { Amount(if (shifts.containsKey(it)) it.toLong() else 0L) })
            is ShiftEmptiedMessage -> record(
                EmptiedShifts::class.java, "buckets" to (1..4).map { uint8(if (shifts.containsKey(it)) it else 0) }
            )
            is ShiftQueryMessage -> {
                val data = shifts[(field(command, "version") as Byte).toInt()] ?: return null
                record(
                    LoggerProvider.LongShiftRecord::class.java, "allData" to data, "recordType" to "SVM05",
                    "headerCrc" to CarId(CrcCalculatorFactory.create().calculate(data, 0, 545)), "trips" to emptyList<Any>()
                )
            }
            is SetShiftEmptiedFlagMessage -> {
                shifts.remove((field(command, "flag") as Byte).toInt())
                null
            }
            else -> null
        }
    }

    private fun field(target: Any, name: String): Any? {
        var cls: Class<*>? = target.javaClass
        while (cls != null) {
            cls.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target) }
            cls = cls.superclass
        }
        error("no field $name")
    }

    /** A meter record as the link decodes it: its fields filled in. */
    private fun <T : Any> record(type: Class<T>, vararg values: Pair<String, Any?>): T {
        val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for ((name, value) in values) {
            var cls: Class<*>? = type
            while (cls != null && cls.declaredFields.none { it.name == name }) cls = cls.superclass
            cls!!.getDeclaredField(name).apply { isAccessible = true }.set(record, value)
        }
        return record
    }
}
