/*
 * Lists the taxi states and maps each one to the matching MeterStatus. It also reads the states
 * from the meter's byte codes 1 to 5.
 */
package app.datatypes

import app.settings.MeterStatus

enum class TaxiState {
    ForHire,
    Hired,
    Stopped,
    SpecialFunction,
    Idle;

    val isForHire: Boolean get() = this == TaxiState.ForHire
    val isHired: Boolean get() = this == TaxiState.Hired
    /**
     * True for every state except Hired, including ForHire and Idle.
     */
    val isNotHired: Boolean get() = !isHired
    val isStopped: Boolean get() = this == TaxiState.Stopped

    fun toMeterStatus(): MeterStatus = when (this) {
        ForHire -> MeterStatus.ForHire
        Hired -> MeterStatus.Hired
        Stopped -> MeterStatus.Stopped
        SpecialFunction -> MeterStatus.SpecialFunction
        Idle -> MeterStatus.Idle
    }

    companion object {
        /** The meter's state code, as the general information sends it. */
        fun parse(code: Byte): TaxiState = fromCode(code)

        /**
         * Codes outside 1 to 5, including 0 and negatives, fall back to SpecialFunction instead of
         * failing.
         */
        fun fromCode(byte: Byte): TaxiState = when (byte) {
            1.toByte() -> ForHire
            2.toByte() -> Hired
            3.toByte() -> Stopped
            4.toByte() -> SpecialFunction
            5.toByte() -> Idle

            else -> SpecialFunction
        }
    }
}
