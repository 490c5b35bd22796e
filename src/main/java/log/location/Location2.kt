package log.location

/**
 * A device location as the payment backend takes it: degrees, and accuracy in metres.
 */
data class Location2(val longitude: Double, val latitude: Double, val accuracyMeters: Double)
