/*
 * A shared function object that always throws a missing-General-Information PrinterException.
 */
package gardaria.quanetro

import events.PrinterException

object ThrowMissingGeneralInfo : () -> Nothing {
    override fun invoke(): Nothing {
        throw PrinterException("Didn't receive General Information");
    }
}
