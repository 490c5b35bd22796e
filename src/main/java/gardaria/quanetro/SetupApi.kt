package gardaria.quanetro

/** The meter setup service (vehicle and driver data sent to the meter). */
interface SetupApi
