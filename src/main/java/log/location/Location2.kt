package log.location

/**
 * A position fix as the SDK reads it from the device: degrees, and accuracy in metres. The
 * order is the one LocationInfoImpl builds it in.
 */
data class Location2(val longitude: Double, val latitude: Double, val accuracyMeters: Double? = null)
