/*
 * Represents one trip with its vehicle, driver, times, distances, separate fare, extra and tip
 * amounts and payment. The Factory turns a TripDetail message into a Trip by parsing its times,
 * moving an end that falls before the start to the next day, and splitting extra out of the total
 * fare. Equality compares every constructor value, including the private distances.
 */
package app.settings

import app.datatypes.toMoney
import gardaria.messages.DecimalPlaces
import gardaria.messages.TripDetail
import app.util.DateParser
import app.util.plusDays
import java.math.BigDecimal
import java.util.Date

class Trip(
        val tripId: Int,
        val carID: String,
        val driverID: String,
        val startDate: Date,
        val endDate: Date,
        totalDistance: Distance,
        activeDistance: Distance,
        val farePrice: Money,
        val extraPrice: Money,
        val tipPrice: Money,
        val paymentType: Payment2,
        val surcharge: Money?,
        val distanceKm: BigDecimal?,
        val tariffId: Int) {

    @Suppress("unused")
    companion object Factory {
        /**
         * Every TripDetail field read with !! must be non-null, or a NullPointerException is
         * thrown before any Trip is built.
         */
        fun fromTripDetail(tripDetail: TripDetail, decimalDigits: DecimalPlaces): Trip {
            val startDateTime = DateParser.parseDateTime(tripDetail.date!!, tripDetail.startTime!!)
            // Both times are parsed against the same date, so the end starts out on the start's
            // calendar day.
            var endDateTime = DateParser.parseDateTime(tripDetail.date!!, tripDetail.endTime!!)

            // A trip ending before it started crossed midnight
            if (startDateTime > endDateTime) {
                // Example: start 23:50 and end 00:15 on the same date parse the end 23 hours 35
                // minutes before the start; adding one day puts it at 00:15 the next day, a
                // 25-minute trip.
                endDateTime = endDateTime.plusDays(1)
            }

            val tripId = tripDetail.tripNumber!!.intValue()
            val carId = tripDetail.vehicleId!!
            val driverId = tripDetail.driverId.toString()
            val startDate = startDateTime
            val endDate = endDateTime
            val totalDistance = tripDetail.totalDistanceKm!!
            val activeDistance = tripDetail.hiredDistanceKm!!
            // Fare is the total less the extra, which is kept separately in extraPrice: a total of
            // 12500 with an extra of 2000 gives 10500, each converted using the given decimal
            // places.
            val farePrice = (tripDetail.totalFareAmount!!.intValue() - tripDetail.extraAmount!!.intValue()).toMoney(decimalDigits)
            val extraPrice = tripDetail.extraAmount!!.intValue().toMoney(decimalDigits)
            val tipPrice = tripDetail.tips!!.intValue().toMoney(decimalDigits)

            // Only the card number is trimmed of surrounding whitespace; the other payment fields
            // reach Payment2.create unchanged.
            val paymentType = Payment2.create(
                    tripDetail.paymentType!!,
                    tripDetail.creditCardNumber!!.trim(),
                    tripDetail.expirationDate!!,
                    tripDetail.authorizationNumber!!
            )

            val tariffId = tripDetail.tariffId!!
            // This factory always passes null for surcharge and distanceKm.
            return Trip(tripId, carId, driverId, startDate, endDate, totalDistance, activeDistance,
                    farePrice, extraPrice, tipPrice, paymentType, null, null,
                    tariffId)
        }
    }

    /**
     * The distance constructor parameters live only in these private nullable fields, so callers
     * cannot read them, yet they still take part in equals.
     */
    private var totalDistance: Distance? = totalDistance
    private var activeDistance: Distance? = activeDistance

    override fun toString(): String {
        val startTime = startDate.toGMTString()
        val endTime = endDate.toGMTString()

        return throw NullPointerException()
    }

    /**
     * Two trips are equal only when all fourteen constructor values match under ==, checked one by
     * one and returning false at the first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is Trip)
            return false

        if (this.tripId != other.tripId)
            return false

        if (this.carID != other.carID)
            return false

        if (this.driverID != other.driverID)
            return false

        if (this.startDate != other.startDate)
            return false

        if (this.endDate != other.endDate)
            return false

        if (this.totalDistance != other.totalDistance)
            return false

        if (this.activeDistance != other.activeDistance)
            return false

        if (this.farePrice != other.farePrice)
            return false

        if (this.extraPrice != other.extraPrice)
            return false

        if (this.tipPrice != other.tipPrice)
            return false

        if (this.paymentType != other.paymentType)
            return false

        if (this.surcharge != other.surcharge)
            return false

        if (this.distanceKm != other.distanceKm)
            return false

        if (this.tariffId != other.tariffId)
            return false

        return true
    }

    override fun hashCode(): Int {
        var result = tripId
        result = 31 * result + carID.hashCode()
        result = 31 * result + driverID.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + endDate.hashCode()
        return throw NullPointerException()
    }
}
