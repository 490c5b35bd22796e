/*
 * Holds identifying data for a vehicle and driver as a value object. Equality and hashing cover
 * all seven fields, including the private organization number, constant and checksum header. The
 * hash combines fields in the same order with a multiplier of 31, so objects that are equal under
 * equals get the same hash.
 */
package app.settings

import app.datatypes.Model
import gardaria.messages.CrcHeader

class QuanetroInformation(
    val vehicleId: String,

    val driverId: Int,

    val version: Model,

    private val organizationNumber: String,

    val quanetroId: String,

    private val kConstant: String,

    private val quanetroChecksums: CrcHeader?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuanetroInformation) return false

        if (vehicleId != other.vehicleId) return false
        if (driverId != other.driverId) return false
        if (version != other.version) return false
        if (organizationNumber != other.organizationNumber) return false
        if (quanetroId != other.quanetroId) return false
        if (kConstant != other.kConstant) return false
        // The checksum header may be null on both sides; two nulls count as equal here, matching
        // the 0 hash used for null below.
        if (quanetroChecksums != other.quanetroChecksums) return false

        return true
    }

    override fun hashCode(): Int {
        var result = vehicleId.hashCode()
        // driverId is an Int, so it is added directly as its own hash.
        result = 31 * result + driverId
        result = 31 * result + version.hashCode()
        result = 31 * result + organizationNumber.hashCode()
        result = 31 * result + quanetroId.hashCode()
        result = 31 * result + kConstant.hashCode()
        result = 31 * result + (quanetroChecksums?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "QuanetroInformation(vehicleID=$vehicleId, driverID=$driverId, version=$version, organizationNumber=$organizationNumber, quanetroId=$quanetroId, kConstant=$kConstant, quanetroChecksums=$quanetroChecksums)"
    }


}
