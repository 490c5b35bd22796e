/*
 * Converts between command objects and byte messages for a meter. Outgoing requests become a
 * payload by walking their primary constructor parameters and handing each value to the mapper,
 * which writes it into a ByteWriter. Incoming messages are routed by their command key either to a
 * fixed result or to a mapper read of the matching record class. The instance keeps the model
 * reported by the last "SG" message, and the "SQ" and "RQ" branches read it, so an "SG" must be
 * parsed first for those keys to get the model-specific layout.
 */
package app.binary

import app.datatypes.CommandBase
import app.datatypes.DeviceKey
import app.datatypes.Message2
import app.datatypes.Model
import app.datatypes.SimpleCommand
import app.dispatch.FieldSpec
import app.dispatch.PrinterException
import app.logging.LoggerFactory
import app.messages.TaxiStateBase
import app.messages.QuanetroState
import app.messages.TripTotals
import app.util.logObject
import gardaria.messages.AmountRecord
import gardaria.messages.BaseRecord
import gardaria.messages.BooleanRecord
import gardaria.messages.ClosedShift
import gardaria.messages.CrcHeader
import gardaria.messages.DataBlob
import gardaria.messages.EmptiedShifts
import gardaria.messages.EmptyBody
import gardaria.messages.EmptyCommand
import gardaria.messages.EmptyFooter
import gardaria.messages.EmptyHeader
import gardaria.messages.EmptyRecord
import gardaria.messages.EmptyRecord2
import gardaria.messages.FileData
import gardaria.messages.GeneralInformation
import gardaria.messages.GroupRequest
import gardaria.messages.KeyEvent
import gardaria.messages.MeterFrame
import gardaria.messages.MinuteTimestamp
import gardaria.messages.OpenedShift
import gardaria.messages.PayloadRecord
import gardaria.messages.SegmentRecord
import gardaria.messages.ShiftBucketList
import gardaria.messages.ShiftRecord
import gardaria.messages.SinglePayload
import gardaria.messages.StatusReport
import gardaria.messages.TariffQuery
import gardaria.messages.TripDetail
import gardaria.messages.TripSummary
import gardaria.messages.UkCountryCode
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

class MessageFactory {
    /**
     * Single mapper used both to write request fields in encode and to read incoming records in
     * parseCommand.
     */
    private val converter = MessageMapper()

    /**
     * Null until an "SG" message is parsed, and overwritten by each later one; while null, "SQ"
     * reads the long shift record and "RQ" the first variant.
     */
    private var currentState: Model? = null

    // Logs the unknown command together with a hex dump of its body, then fails.
    private fun reportUnhandled(key: String, body: ByteArray): Nothing {
        // Built by repeated concatenation; an empty body leaves it empty.
        var hex = ""
        for (byte in body) {
            // Each byte becomes two uppercase hex digits, negative bytes included, so bytes 0x0A
            // and 0xFF give "0AFF".
            val bite = String.format("%02X", byte)
            hex = hex.plus(bite)
        }
        LoggerFactory.logger()
            .log("MessageFactory", "Unknown command: $key -> Body: $hex")
        // The Nothing return type lets parseCommand end with this call instead of a return value.
        throw IllegalArgumentException("Unhandled packet message $key")
    }

    /**
     * Parameter declaration order sets the byte order of the payload. Any IllegalArgumentException
     * raised while building the payload is rethrown as a PrinterException that carries the request
     * and the original exception.
     */
    fun encode(request: CommandBase): Message2 {
        val payload = try {
            val writer = ByteWriter()

            val cls = request::class
            // Classes without a primary constructor, such as interfaces, cannot be encoded at all.
            val constructor = cls.primaryConstructor
                ?: throw IllegalArgumentException("Class ${cls.qualifiedName} must have a constructor")

            for (parameter in constructor.parameters) {
                // Only the first FieldSpec on a parameter counts; a parameter without one is still
                // written, with a null attr passed to the mapper.
                val attr = parameter.annotations.filterIsInstance<FieldSpec>().firstOrNull()
                if (attr?.skip == true) continue

                // Each written parameter needs a property of the same name (the requests keep them
                // private). A renamed one fails the whole encode.
                val property = cls.memberProperties
                    .find { it.name == parameter.name }
                    ?: throw IllegalArgumentException("Class ${cls.qualifiedName} has no property for constructor parameter ${parameter.name}")
                // Without this the get below could not read properties that the requests keep
                // private.
                property.isAccessible = true

                // A null value stops the whole encode, so a field that may be null can only be
                // sent if it is marked skip.
                @Suppress("UNCHECKED_CAST")
                val value = (property as KProperty1<Any, *>).get(request)
                    ?: throw IllegalArgumentException("Failed to get value ${cls.qualifiedName}.${parameter.name}")

                try {
                    this.converter.writeValue(writer, parameter, attr, value)
                } catch (e: MessageMapper.UnsupportedTypeException) {
                    throw e
                }
            }

            // The bytes written so far, in parameter order, form the payload.
            writer.output.toByteArray()
        } catch (e: IllegalArgumentException) {
            throw PrinterException("Failed to marshal request: $request. Exception in mapper: $e", e)
        }

        // The command comes straight from the request; a null command throws NullPointerException
        // here, outside the wrapping try.
        return Message2(request.command!!, payload)
    }

    /**
     * Keys such as "Q9", "PR", the "K" keys and "Y0"/"Y1" ignore the body entirely; the others
     * decode it through the mapper into the listed class. A key with no branch falls through to
     * reportUnhandled, which throws.
     */
    suspend fun parseCommand(key: String, body: ByteArray): SimpleCommand {
        when (key) {
            "Q9" -> return SimpleCommand("Q9")
            "XZ" -> return SimpleCommand("XZ")
            "EC" -> return SimpleCommand("EC")
            "PR" -> return StatusReport(StatusReport.Availability.Ready)
            "PB" -> return StatusReport(StatusReport.Availability.Busy)
            "PO" -> {
                // The first byte is read signed, so 0x05 gives status 5 and 0x85 gives -123; an
                // empty body gives 0.
                val status = if (body.isNotEmpty()) body[0].toInt() else 0
                return StatusReport(StatusReport.Availability.OutOfLine, status)
            }

            "K1" -> return KeyEvent(DeviceKey.K1)
            "K2" -> return KeyEvent(DeviceKey.K2)
            "K3" -> return KeyEvent(DeviceKey.K3)
            "K4" -> return KeyEvent(DeviceKey.K4)
            "K0" -> return KeyEvent(DeviceKey.OP)
            "SG" -> {
                // Besides being returned, this message sets the model that later "SQ" and "RQ"
                // messages depend on.
                val information =
                    this.converter.read(GeneralInformation::class, ByteReader(body), true)
                // Storing the firmware model here is the only place currentState changes.
                currentState = information.firmware
                return information
            }

            "VK" -> return this.converter.read(EmptyFooter::class, ByteReader(body), true)
            "V1" -> return this.converter.read(EmptyHeader::class, ByteReader(body), true)
            "CD" -> return this.converter.read(MinuteTimestamp::class, ByteReader(body), true)
            "SB" -> return this.converter.read(AmountRecord::class, ByteReader(body), true)
            "MF" -> return this.converter.read(MeterFrame::class, ByteReader(body), true)
            "ZW" -> return this.converter.read(EmptyBody::class, ByteReader(body), true)
            "Y0" -> return BooleanRecord(false)
            "Y1" -> return BooleanRecord(true)
            "UK" -> return this.converter.read(UkCountryCode::class, ByteReader(body), true)
            "GR" -> return this.converter.read(GroupRequest::class, ByteReader(body), true)
            "SF" -> return this.converter.read(SegmentRecord::class, ByteReader(body), true)
            "SN" -> return this.converter.read(PayloadRecord::class, ByteReader(body), true)
            "AR" -> return this.converter.read(QuanetroState::class, ByteReader(body), true)
            "XE" -> return this.converter.read(EmptyRecord2::class, ByteReader(body), true)
            "B5" -> return this.converter.read(EmptyRecord::class, ByteReader(body), true)
            "SM" -> return this.converter.read(SinglePayload::class, ByteReader(body), true)
            "SO" -> return this.converter.read(ShiftBucketList::class, ByteReader(body), true)
            "SD" -> return this.converter.read(FileData::class, ByteReader(body), true)
            "SS" -> return this.converter.read(ClosedShift::class, ByteReader(body), true)
            "SZ" -> return this.converter.read(EmptiedShifts::class, ByteReader(body), true)
            "TM" -> return this.converter.read(EmptyCommand::class, ByteReader(body), true)
            "TC" -> return this.converter.read(CrcHeader::class, ByteReader(body), true)
            // An SVE06 meter keeps the short shift record, the others the long one; the record keeps its bytes
            "SQ" -> return (if (currentState == Model.SVE06) this.converter.read(ShiftRecord.ShortShiftRecord::class, ByteReader(body), true)
                else this.converter.read(ShiftRecord.LongShiftRecord::class, ByteReader(body), true)).also { it.allData = body }
            // The record layout depends on the model reported by the last "SG" message
            "RQ" -> when (currentState) {
                // Only these two models use the second layout; every other model, and a null state
                // before any "SG", uses the first.
                Model.SVM05, Model.NOR05 ->
                    return this.converter.read(BaseRecord.SecondVariant::class, ByteReader(body), true)

                else -> return this.converter.read(BaseRecord.FirstVariant::class, ByteReader(body), true)
            }

            "TQ" -> return this.converter.read(TariffQuery::class, ByteReader(body), true)
            "ID" -> return this.converter.read(OpenedShift::class, ByteReader(body), true)
            "UY" -> return this.converter.read(TripSummary::class, ByteReader(body), true)
            "ST" -> return this.converter.read(TripDetail::class, ByteReader(body), true)
            "N1" -> return this.converter.read(TripTotals::class, ByteReader(body), true)
            "N2" -> return this.converter.read(TaxiStateBase::class, ByteReader(body), true)
            "RD" -> return this.converter.read(DataBlob::class, ByteReader(body), true)
        }
        // Reached only when no branch above returned.
        reportUnhandled(key, body)
    }

    /**
     * Parses one message by its command key and payload, then logs the result before returning it.
     */
    suspend fun parseMessage(message: Message2): SimpleCommand {
        // A message with no packets is rejected before any parsing or logging.
        if (message.packets.isEmpty()) {
            throw IllegalStateException("Should never try to parse a message with no packets")
        }

        val command = parseCommand(message.commandKey, message.payload)
        // For "AR", only a one-line summary is logged instead of the full object dump. The cast
        // assumes a command reporting "AR" is a QuanetroState. Any other type would throw
        // ClassCastException.
        if (command.command != "AR") {
            // Every command except "AR" gets a full object dump followed by a line with its class
            // name and key.
            logObject(command, "MessageFactory")
            LoggerFactory.logger()
                .log("MESSAGE", "Received Message <- ${command::class.simpleName}[${message.commandKey}]")
        } else {
            // The summary line shows the meter lights, display lights and both fare totals.
            val aCommand = command as QuanetroState
            LoggerFactory.logger().log(
                "MESSAGE",
                "NorwayStatus status[${aCommand.meterLights}] - paymentType[${aCommand.displayLights}], fare[${aCommand.fareTotal}], tripPrice[${aCommand.fareTotalValue}]"
            )
        }

        return command
    }

    companion object
}
