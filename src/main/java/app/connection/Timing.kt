/*
 * Describes link timing as paused or running, or as an interval, error sample or delay.
 */
package app.connection

import update.UpdateError

sealed class Timing {

    object Paused : Timing()
    object Running : Timing()
    class Interval(val ratio: Double, val durationMillis: Long) : Timing()
    class Sample(val sample: UpdateError, val timestampMillis: Long) : Timing()
    class Delay(val delayMillis: Long) : Timing()
}
