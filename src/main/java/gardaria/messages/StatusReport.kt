/*
 * A status command that carries an availability state and an integer flag set whose bits are
 * tested one at a time.
 */
package gardaria.messages

import app.datatypes.SimpleCommand

class StatusReport(
        val status: Availability,
        private val flags: Int = 0
) : SimpleCommand("XRP") {

    companion object {}

    enum class Availability {
        Ready, Busy, OutOfLine
    }

    val isReady: Boolean
        get() = status == Availability.Ready

    /**
     * Each test masks a single bit and checks that the result is above zero. For example, flags
     * 0x11 is true here and for 0x10, but false for 0x02 and 0x04.
     */
    fun hasFlagOne(): Boolean {
        return flags and 0x01 > 0
    }

    fun hasFlagSixteen(): Boolean {
        return flags and 0x10 > 0
    }

    fun hasFlagFour(): Boolean {
        return flags and 0x4 > 0
    }

    fun hasFlagTwo(): Boolean {
        return flags and 0x2 > 0
    }
}
