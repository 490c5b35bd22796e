package app.datatypes

/** The meter's lamps, each one bit of the lights bytes. */
enum class Light(val bit: Int) {
    RoofLight(0x01),
    Light4(0x08),
}
