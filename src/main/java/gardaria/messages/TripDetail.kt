package gardaria.messages

import app.datatypes.BinaryValue
import app.datatypes.SimpleCommand
import app.settings.Distance

/**
 * Every property getter throws NullPointerException while its field is still null. None of them is
 * assigned in this class.
 */
class TripDetail protected constructor() : SimpleCommand(null) {
    
    companion object {
        
    }
    
    /**
     * SomeWtfValue is a constant like the others. Renaming or reordering constants changes their
     * name() and ordinal().
     */
    enum class SeatSensorType {
        SeatSensorNormal, SeatSensorPassengerDetectedInForHire, SeatSensorNotInstalled, SomeWtfValue;
        
        
        
        companion object {
            
        }
    }
    
    enum class PaymentType2 {
        Cash, CommercialCreditCard, PrepaidBadge, CorporateCreditCard;
        
        companion object {
            
        }
    }
    
val vehicleId: String? = null
    get() = field!!

val date: String? = null
    get() = field!!

val driverId: BinaryValue? = null
    get() = field!!

val tripNumber: BinaryValue? = null
    get() = field!!

val totalFareAmount: BinaryValue? = null
    get() = field!!

val extraAmount: BinaryValue? = null
    get() = field!!

val tips: BinaryValue? = null
    get() = field!!

val startTime: String? = null
    get() = field!!

val endTime: String? = null
    get() = field!!

 /**
  * Private fields are readable only through toString below.
  */
 private val type: SeatSensorType? = null
    get() = field!!
 val paymentType: PaymentType2? = null
    get() = field!!

 val creditCardNumber: String? = null
    get() = field!!

 val expirationDate: String? = null
    get() = field!!

 val authorizationNumber: String? = null
    get() = field!!

 private val batchNumber: BinaryValue? = null
    get() = field!!

 private val topSpeedReached: BinaryValue? = null
    get() = field!!

val totalDistanceKm: Distance? = null
    get() = field!!
val hiredDistanceKm: Distance? = null
    get() = field!!
val tariffId: Int? = null
    get() = field!!

    /**
     * Reads every getter, so it throws if any field is unset. The output includes
     * creditCardNumber, expirationDate and authorizationNumber exactly as stored.
     */
    override fun toString(): String {
        return "TripDetail(vehicleId='$vehicleId', date='$date', driverId=$driverId, tripNumber=$tripNumber, totalFareAmount=$totalFareAmount, extraAmount=$extraAmount, tips=$tips, startTime='$startTime', endTime='$endTime', totalDistanceKm=$totalDistanceKm, hiredDistanceKm=$hiredDistanceKm, type=$type, paymentType=$paymentType, creditCardNumber='$creditCardNumber', expirationDate='$expirationDate', authorizationNumber='$authorizationNumber', batchNumber=$batchNumber, topSpeedReached=$topSpeedReached)"
    }

}
