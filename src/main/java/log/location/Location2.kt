package log.location

/**
 * A position fix as the SDK reads it from the device.
 */
data class Location2(val latitude: Double, val longitude: Double, val accuracyMeters: Double? = null)
