/*
 * Each unit converts down to seconds, then to milliseconds added to the epoch time, so one day is
 * always 86,400,000 ms.
 */
package app.util

import java.util.Calendar
import java.util.Date

fun Date.plusDays(days: Long) = plusHours(days * 24)

fun Date.plusHours(hours: Long) = plusMinutes(hours * 60)

fun Date.plusMinutes(minutes: Long) = plusSeconds(minutes * 60)

fun Date.plusSeconds(seconds: Long) = Date(time + (seconds * 1000))

fun now() = Calendar.getInstance().time!!
