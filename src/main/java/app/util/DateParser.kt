/*
 * Joins a date string and a time string into one ddMMyyyyHHmm value and parses it as
 * Europe/Stockholm local time.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateParser {

    fun createFormatter() = SimpleDateFormat("ddMMyyyyHHmm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Europe/Stockholm")
    }

    fun parseDateTime(date: String, time: String): Date {
        return createFormatter().parse(date + time)
    }
}
