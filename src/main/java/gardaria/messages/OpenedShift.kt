package gardaria.messages

import app.datatypes.BinaryValue
import app.datatypes.SimpleCommand
import app.settings.CommandResponse
import app.settings.DefaultShift
import app.util.DateParser
import events.PrinterException
import java.text.ParseException

/**
 * Fields are lateinit; reading any of them before it is filled throws
 * UninitializedPropertyAccessException.
 */
class OpenedShift protected constructor() : SimpleCommand(null) {

    companion object {}

    private lateinit var shiftId: BinaryValue

    private lateinit var vehicleId: String

    private lateinit var driverId: BinaryValue

    private lateinit var shiftStartDate: String

    private lateinit var shiftStartTime: String

    fun toResponse(): CommandResponse {
        // Both parse failures are rethrown as PrinterException, so callers handle a single
        // exception type for a bad start date or time.
        val date = try {
            DateParser
                    .parseDateTime(shiftStartDate, shiftStartTime)
        } catch (e: IllegalArgumentException) {
            throw PrinterException("Failed to parse start date $e", e)
        } catch (e: ParseException) {
            throw PrinterException("Failed to parse start date", e)
        }
        return DefaultShift(shiftId.intValue(), vehicleId, driverId.intValue(), date, null)
    }

    /**
     * equals and hashCode use the same five fields; change them together, or equal objects may
     * hash differently.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpenedShift) return false

        if (shiftId != other.shiftId) return false
        if (vehicleId != other.vehicleId) return false
        if (driverId != other.driverId) return false
        if (shiftStartDate != other.shiftStartDate) return false
        if (shiftStartTime != other.shiftStartTime) return false

        return true
    }

    override fun hashCode(): Int {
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
