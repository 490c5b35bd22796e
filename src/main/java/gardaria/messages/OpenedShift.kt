/*
 * Holds the five fields of a shift-opening message and turns them into a Shift. The constructor
 * widths in bytes match the layout in the class doc. toResponse parses the start date and time
 * together through DateParser, converts both ids to ints and builds a DefaultShift with null as
 * its last argument. Any parse failure comes out as a PrinterException. equals and hashCode cover
 * the same five fields, so they stay consistent.
 */
package gardaria.messages

import app.datatypes.BinaryValue
import app.datatypes.SimpleCommand
import app.dispatch.FieldSpec
import app.settings.Shift
import app.settings.DefaultShift
import app.util.DateParser
import events.PrinterException
import java.text.ParseException

/** On the wire: shift id (6 digits), vehicle id (8), driver id (6 digits), start date (ddMMyyyy) and time (HHmm). */
class OpenedShift protected constructor(
    @FieldSpec(bytes = 6) shiftId: BinaryValue,
    @FieldSpec(bytes = 8) vehicleId: String,
    @FieldSpec(bytes = 6) driverId: BinaryValue,
    @FieldSpec(bytes = 8) shiftStartDate: String,
    @FieldSpec(bytes = 4) shiftStartTime: String,
) : SimpleCommand("ID") {

    companion object {}

    private var shiftId: BinaryValue = shiftId

    private var vehicleId: String = vehicleId

    private var driverId: BinaryValue = driverId

    private var shiftStartDate: String = shiftStartDate

    private var shiftStartTime: String = shiftStartTime

    fun toResponse(): Shift {
        // The date and time strings are parsed as one pair, so a bad value in either one fails the
        // whole conversion.
        val date = try {
            DateParser
                    .parseDateTime(shiftStartDate, shiftStartTime)
        } catch (e: IllegalArgumentException) {
            // Both parse errors are rethrown with the cause kept. Only this message also appends
            // the exception's text.
            throw PrinterException("Failed to parse start date $e", e)
        } catch (e: ParseException) {
            throw PrinterException("Failed to parse start date", e)
        }
        // Both ids must fit in an Int here. The vehicle id is passed through as the raw string.
        return DefaultShift(shiftId.intValue(), vehicleId, driverId.intValue(), date, null)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpenedShift) return false

        // Every field is compared, so two separate instances with equal values count as equal.
        if (shiftId != other.shiftId) return false
        if (vehicleId != other.vehicleId) return false
        if (driverId != other.driverId) return false
        if (shiftStartDate != other.shiftStartDate) return false
        if (shiftStartTime != other.shiftStartTime) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same five fields that equals compares with the usual multiplier of 31, so
        // equal objects give equal hashes.
        var result = shiftId.hashCode()
        result = 31 * result + vehicleId.hashCode()
        result = 31 * result + driverId.hashCode()
        result = 31 * result + shiftStartDate.hashCode()
        result = 31 * result + shiftStartTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "OpenedShiftDetails(shiftId=$shiftId, vehicleId=$vehicleId, " +
                "driverId=$driverId, shiftStartDate=$shiftStartDate, shiftStartTime=$shiftStartTime)"
    }
}
