/*
 * Models the "ST" trip message: vehicle, date, driver and trip ids; fare, extra and tip amounts;
 * start and end times; seat-sensor and payment types; card details; batch number; top speed;
 * distances; and tariff id. The two nested enums decode their one-byte codes by position in the
 * order they are declared. Every property getter applies !!, so reading a null value throws
 * NullPointerException. toString reads most getters, so it throws in the same way.
 */
package gardaria.messages

import app.datatypes.BinaryValue
import app.datatypes.SimpleCommand
import app.dispatch.FieldSpec
import app.settings.Distance

/**
 * A trip's details ("ST"), on the wire in its fields' order: texts at their widths, amounts and numbers as
 * digits, the sensor and payment types one byte each, the distances as kilometres in 8 characters, the tariff
 * 4 bytes.
 */
class TripDetail protected constructor(
    @FieldSpec(bytes = 8) vehicleId: String,
    @FieldSpec(bytes = 8) date: String,
    @FieldSpec(bytes = 6) driverId: BinaryValue?,
    @FieldSpec(bytes = 6) tripNumber: BinaryValue?,
    @FieldSpec(bytes = 8) totalFareAmount: BinaryValue?,
    @FieldSpec(bytes = 8) extraAmount: BinaryValue?,
    @FieldSpec(bytes = 8) tips: BinaryValue?,
    @FieldSpec(bytes = 4) startTime: String,
    @FieldSpec(bytes = 4) endTime: String,
    type: SeatSensorType?,
    paymentType: PaymentType2?,
    @FieldSpec(bytes = 20) creditCardNumber: String,
    @FieldSpec(bytes = 4) expirationDate: String,
    @FieldSpec(bytes = 8) authorizationNumber: String,
    @FieldSpec(bytes = 6) batchNumber: BinaryValue?,
    @FieldSpec(bytes = 3) topSpeedReached: BinaryValue?,
    totalDistanceKm: Distance?,
    hiredDistanceKm: Distance?,
    tariffId: Int,
) : SimpleCommand("ST") {
    
    companion object {
        
    }
    
    /**
     * parse maps 0 to SeatSensorNormal and 3 to SomeWtfValue; codes above 3, and bytes above 127,
     * which toInt makes negative, throw ArrayIndexOutOfBoundsException.
     */
    enum class SeatSensorType {
        SeatSensorNormal, SeatSensorPassengerDetectedInForHire, SeatSensorNotInstalled, SomeWtfValue;

        companion object {
            fun parse(code: Byte): SeatSensorType = values()[code.toInt()]
        }
    }
    
    /**
     * parse maps 0 to Cash and 3 to CorporateCreditCard; any other code throws
     * ArrayIndexOutOfBoundsException.
     */
    enum class PaymentType2 {
        Cash, CommercialCreditCard, PrepaidBadge, CorporateCreditCard;

        companion object {
            fun parse(code: Byte): PaymentType2 = values()[code.toInt()]
        }
    }
    
val vehicleId: String? = vehicleId
    get() = field!!

val date: String? = date
    get() = field!!

val driverId: BinaryValue? = driverId
    get() = field!!

val tripNumber: BinaryValue? = tripNumber
    get() = field!!

val totalFareAmount: BinaryValue? = totalFareAmount
    get() = field!!

val extraAmount: BinaryValue? = extraAmount
    get() = field!!

val tips: BinaryValue? = tips
    get() = field!!

val startTime: String? = startTime
    get() = field!!

val endTime: String? = endTime
    get() = field!!

 /**
  * type, batchNumber and topSpeedReached are private, so code outside the class sees them only
  * through toString.
  */
 private val type: SeatSensorType? = type
    get() = field!!
 val paymentType: PaymentType2? = paymentType
    get() = field!!

 val creditCardNumber: String? = creditCardNumber
    get() = field!!

 val expirationDate: String? = expirationDate
    get() = field!!

 val authorizationNumber: String? = authorizationNumber
    get() = field!!

 private val batchNumber: BinaryValue? = batchNumber
    get() = field!!

 private val topSpeedReached: BinaryValue? = topSpeedReached
    get() = field!!

val totalDistanceKm: Distance? = totalDistanceKm
    get() = field!!
val hiredDistanceKm: Distance? = hiredDistanceKm
    get() = field!!
val tariffId: Int? = tariffId
    get() = field!!

    /**
     * Prints fields in an order of its own, with the distances placed right after endTime instead
     * of where the wire puts them.
     */
    override fun toString(): String {
        return "TripDetail(vehicleId='$vehicleId', date='$date', driverId=$driverId, tripNumber=$tripNumber, totalFareAmount=$totalFareAmount, extraAmount=$extraAmount, tips=$tips, startTime='$startTime', endTime='$endTime', totalDistanceKm=$totalDistanceKm, hiredDistanceKm=$hiredDistanceKm, type=$type, paymentType=$paymentType, creditCardNumber='$creditCardNumber', expirationDate='$expirationDate', authorizationNumber='$authorizationNumber', batchNumber=$batchNumber, topSpeedReached=$topSpeedReached)"
    }

}
