package app.datatypes

/** The meter firmware's detailed version, as the general information reports it. */
class MeterStatus2(val version: String) {
    override fun toString(): String = version
}
